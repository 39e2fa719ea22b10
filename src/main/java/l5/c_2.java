package l5;

import java.util.concurrent.atomic.AtomicReference;

import io.reactivex.internal.subscriptions.SubscriptionHelper;

import io.reactivex.FlowableSubscriber;

/**
 * The held reference is the upstream subscription until a terminal event or cancel replaces it
 * with SubscriptionHelper.CANCELLED. isDisposed() tests exactly that.
 */
public final class c_2 extends AtomicReference implements FlowableSubscriber, org.reactivestreams.Subscription, io.reactivex.disposables.Disposable {

    final io.reactivex.functions.Consumer a;
    final io.reactivex.functions.Consumer b;
    final io.reactivex.functions.Action c;
    final io.reactivex.functions.Consumer d;

    public c_2(
            final io.reactivex.functions.Consumer onNext,
            final io.reactivex.functions.Consumer onError,
            final io.reactivex.functions.Action onComplete,
            final io.reactivex.functions.Consumer onSubscribe
    ) {
        a = onNext;
        b = onError;
        c = onComplete;
        d = onSubscribe;
    }

    @Override
    public void onNext(final Object t) {
        // Items after termination or cancel are dropped. A throwing item callback cancels upstream
        // and routes the throwable to onError.
        if (!isDisposed()) {
            try {
                a.accept(t);
            } catch (final Throwable throwable) {
                io.reactivex.exceptions.Exceptions.throwIfFatal(throwable);
                ((org.reactivestreams.Subscription) get()).cancel();
                onError(throwable);
            }
        }
    }

    @Override
    public void onError(final Throwable throwable) {
        if (get() != SubscriptionHelper.CANCELLED) {

            // The state is marked cancelled before the callback runs, so a second onError goes to
            // RxJavaPlugins.onError and a second onComplete is dropped.
            lazySet(SubscriptionHelper.CANCELLED);

            try {
                b.accept(throwable);
            } catch (final Throwable inner) {
                io.reactivex.exceptions.Exceptions.throwIfFatal(inner);
                // When the error callback throws, the original and inner throwables go to
                // RxJavaPlugins.onError together in CompositeException.
                io.reactivex.plugins.RxJavaPlugins.onError(new io.reactivex.exceptions.CompositeException(throwable, inner));
            }

        } else {
            io.reactivex.plugins.RxJavaPlugins.onError(throwable);
        }
    }

    @Override
    public void onComplete() {
        if (get() != SubscriptionHelper.CANCELLED) {

            lazySet(SubscriptionHelper.CANCELLED);

            try {
                c.run();
            } catch (final Throwable throwable) {
                io.reactivex.exceptions.Exceptions.throwIfFatal(throwable);
                io.reactivex.plugins.RxJavaPlugins.onError(throwable);
            }
        }
    }

    @Override
    public void onSubscribe(final org.reactivestreams.Subscription subscription) {
        // The subscribe callback runs only when SubscriptionHelper.setOnce accepts the subscription.
        // If it throws, that subscription is cancelled and the error is routed through onError.
        if (SubscriptionHelper.setOnce(this, subscription)) {

            try {
                d.accept(this);
            } catch (final Throwable throwable) {
                io.reactivex.exceptions.Exceptions.throwIfFatal(throwable);
                subscription.cancel();
                onError(throwable);
            }
        }
    }

    @Override
    public void dispose() {
        cancel();
    }

    @Override
    public boolean isDisposed() {
        return get() == SubscriptionHelper.CANCELLED;
    }

    @Override
    public void request(final long n) {
        ((org.reactivestreams.Subscription) get()).request(n);
    }

    @Override
    public void cancel() {
        SubscriptionHelper.cancel(this);
    }
}
