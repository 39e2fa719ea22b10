package l5;

import io.reactivex.internal.fuseable.QueueFuseable;
import io.reactivex.internal.fuseable.QueueSubscription;

public abstract class a_2 implements io.reactivex.internal.fuseable.ConditionalSubscriber, QueueSubscription {

    final protected io.reactivex.internal.fuseable.ConditionalSubscriber a;

    protected QueueSubscription c;
    protected org.reactivestreams.Subscription b;

    protected int e;
    protected boolean d;

    public a_2(final io.reactivex.internal.fuseable.ConditionalSubscriber downstream) {
        a = downstream;
    }

    @Override
    public final void onSubscribe(final org.reactivestreams.Subscription subscription) {
        // The subscription is stored and passed downstream only when SubscriptionHelper.validate accepts it;
        // otherwise this call does nothing.
        if (io.reactivex.internal.subscriptions.SubscriptionHelper.validate(b, subscription)) {
            b = subscription;

            // c is set only when the subscription is also a QueueSubscription. isEmpty and clear read
            // it without a null check.
            if (subscription instanceof QueueSubscription) {
                c = (QueueSubscription) subscription;
            }

            // a() runs after the downstream got this object. When f() returns false, the
            // downstream is never handed this object.
            if (f()) {
                a.onSubscribe(this);
                a();
            }
        }
    }

    @Override
    public void onError(final Throwable throwable) {
        // d makes terminal events one-shot. A second onError goes to RxJavaPlugins.onError, and onComplete
        // after any terminal event is dropped.
        if (d) {
            io.reactivex.plugins.RxJavaPlugins.onError(throwable);

            return;
        }

        d = true;

        a.onError(throwable);
    }

    @Override
    public void onComplete() {
        if (d) {
            return;
        }

        d = true;

        a.onComplete();
    }

    /**
     * Returns 0 when c is null or flag 4 is set, otherwise c.requestFusion(mode); e keeps only nonzero
     * results. Mode 3 asks c, mode 7 returns 0.
     */
    protected final int i(final int mode) {
        final QueueFuseable queue = c;
        // with flag 4 set the upstream is not asked to fuse
        if (queue != null && (mode & 4) == 0) {
            final int m = queue.requestFusion(mode);
            if (m != 0) {
                e = m;
            }
            return m;
        }
        return 0;
    }

    @Override
    public final boolean offer(final Object o) {
        throw new UnsupportedOperationException("Should not be called!");
    }

    @Override
    public boolean isEmpty() {
        return c.isEmpty();
    }

    @Override
    public void clear() {
        c.clear();
    }

    @Override
    public void request(final long n) {
        b.request(n);
    }

    @Override
    public void cancel() {
        b.cancel();
    }

    protected void a() {

    }

    /**
     * Order matters: Exceptions.throwIfFatal, then cancel upstream, then the error goes downstream.
     */
    protected final void h(final Throwable throwable) {
        io.reactivex.exceptions.Exceptions.throwIfFatal(throwable);
        b.cancel();

        onError(throwable);
    }

    protected boolean f() {
        return true;
    }
}
