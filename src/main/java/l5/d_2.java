/*
 * Sits between an upstream source and a downstream Subscriber and enforces stream rules. Requests
 * must be positive, onSubscribe may happen only once, and signals reach the downstream through
 * HalfSerializer. Requests made before the upstream arrives accumulate in c, and
 * SubscriptionHelper.deferredSetOnce forwards them when d receives the subscription. The flag e
 * guards the first onSubscribe, and f marks a terminal signal so that a later cancel() leaves d
 * alone.
 */
package l5;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import io.reactivex.internal.subscriptions.SubscriptionHelper;

import io.reactivex.internal.util.HalfSerializer;

import io.reactivex.FlowableSubscriber;

/**
 * The AtomicInteger value and b are passed to every HalfSerializer call.
 */
public class d_2 extends AtomicInteger implements FlowableSubscriber, org.reactivestreams.Subscription {

    final org.reactivestreams.Subscriber a;
    /**
     * Holds the requested amount that has not yet been forwarded to an upstream.
     */
    final AtomicLong c;
    /**
     * Holds the upstream subscription once deferredSetOnce stores it.
     */
    final AtomicReference d;
    /**
     * Flips from false to true exactly once, on the first onSubscribe.
     */
    final AtomicBoolean e;

    final io.reactivex.internal.util.AtomicThrowable b;

    volatile boolean f;

    public d_2 (final org.reactivestreams.Subscriber downstream) {
        this.a = downstream;
        b = new io.reactivex.internal.util.AtomicThrowable();
        c = new AtomicLong();
        d = new AtomicReference <>();
        e = new AtomicBoolean();
    }

    @Override
    public void request(final long n) {
        // Zero is rejected too: request(0) cancels and emits IllegalArgumentException.
        if (n <= 0) {
            cancel();
            onError(new IllegalArgumentException(
                    "§3.9 violated: positive request amount required but it was " + n));
        } else {
            // If d already holds the upstream, n is forwarded to it; otherwise n is added to c for
            // deferredSetOnce to pass on.
            SubscriptionHelper.deferredRequest(d, c, n);
        }
    }

    @Override
    public void onSubscribe(final org.reactivestreams.Subscription subscription) {
        if (e.compareAndSet(false, true)) {
            // The downstream receives this before the subscription is handed to
            // SubscriptionHelper.deferredSetOnce.
            a.onSubscribe(this);
            SubscriptionHelper.deferredSetOnce(d, c, subscription);
        } else {
            // A second subscription is cancelled, the first upstream is cancelled through
            // cancel(), and the error goes downstream.
            subscription.cancel();
            cancel();
            onError(new IllegalStateException(
                    "§2.12 violated: onSubscribe must be called at most once"));
        }
    }

    @Override
    public void onNext(final Object t) {
        // HalfSerializer keeps onNext from overlapping with a terminal signal on another thread.
        HalfSerializer.onNext(a, t, this, b);
    }

    @Override
    public void onError(final Throwable throwable) {
        // f is set before the terminal signal, so a later cancel() skips SubscriptionHelper.cancel(d).
        f = true;
        HalfSerializer.onError(a, throwable, this, b);
    }

    @Override
    public void onComplete() {
        f = true;
        HalfSerializer.onComplete(a, this, b);
    }

    @Override
    public void cancel() {
        if (!f) {
            SubscriptionHelper.cancel(d);
        }
    }
}
