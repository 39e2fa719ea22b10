package l5;

import io.reactivex.internal.fuseable.QueueFuseable;
import io.reactivex.internal.fuseable.QueueSubscription;

import io.reactivex.FlowableSubscriber;

public abstract class b_2 implements FlowableSubscriber, QueueSubscription {

    final protected org.reactivestreams.Subscriber a;

    protected QueueSubscription c;
    protected org.reactivestreams.Subscription b;

    protected int e;
    protected boolean d;

    public b_2(final org.reactivestreams.Subscriber downstream) {
        this.a = downstream;
    }

    @Override
    public final void onSubscribe(final org.reactivestreams.Subscription subscription) {
        // Only a subscription accepted by SubscriptionHelper.validate is stored and forwarded.
        if (io.reactivex.internal.subscriptions.SubscriptionHelper.validate(b, subscription)) {
            b = subscription;

            // c stays null for a subscription that is not a QueueSubscription, and isEmpty and clear
            // then fail.
            if (subscription instanceof QueueSubscription) {
                c = (QueueSubscription) subscription;
            }

            // a() runs only after the downstream received this object; f() returning false skips
            // both.
            if (f()) {
                a.onSubscribe(this);
                a();
            }
        }
    }

    @Override
    public void onError(final Throwable throwable) {
        // d admits one terminal event. A repeated onError goes to RxJavaPlugins.onError, and a late onComplete
        // is ignored.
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
     * Mode 5 has flag 4 set and returns 0 without asking c. Mode 2 asks c, and a nonzero answer is
     * stored in e.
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
     * The upstream is cancelled before onError, so the downstream sees the error only after
     * cancellation.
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
