package l5;

import java.util.concurrent.atomic.AtomicReference;

import m5.g_2;

import t4.i_2;

/**
 * The held reference is the upstream subscription until a terminal event or cancel replaces it
 * with g_2.CANCELLED. f() tests exactly that.
 */
public final class c_2 extends AtomicReference implements i_2, c7.c_2, w4.b_2 {

    final z4.d_2 a;
    final z4.d_2 b;
    final z4.a_2 c;
    final z4.d_2 d;

    public c_2(
            final z4.d_2 onNext,
            final z4.d_2 onError,
            final z4.a_2 onComplete,
            final z4.d_2 onSubscribe
    ) {
        a = onNext;
        b = onError;
        c = onComplete;
        d = onSubscribe;
    }

    @Override
    public void b(final Object t) {
        // Items after termination or cancel are dropped. A throwing item callback cancels upstream
        // and routes the throwable to onError.
        if (!f()) {
            try {
                a.accept(t);
            } catch (final Throwable throwable) {
                x4.b_2.b(throwable);
                ((c7.c_2) get()).cancel();
                onError(throwable);
            }
        }
    }

    @Override
    public void onError(final Throwable throwable) {
        if (get() != g_2.CANCELLED) {

            // The state is marked cancelled before the callback runs, so a second onError goes to
            // o5.a_2.q and a second onComplete is dropped.
            lazySet(g_2.CANCELLED);

            try {
                b.accept(throwable);
            } catch (final Throwable inner) {
                x4.b_2.b(inner);
                // When the error callback throws, the original and inner throwables go to o5.a_2.q
                // together in x4.a_2.
                o5.a_2.q(new x4.a_2(throwable, inner));
            }

        } else {
            o5.a_2.q(throwable);
        }
    }

    @Override
    public void onComplete() {
        if (get() != g_2.CANCELLED) {

            lazySet(g_2.CANCELLED);

            try {
                c.run();
            } catch (final Throwable throwable) {
                x4.b_2.b(throwable);
                o5.a_2.q(throwable);
            }
        }
    }

    @Override
    public void c(final c7.c_2 subscription) {
        // The subscribe callback runs only when g_2.h accepts the subscription. If it throws, that
        // subscription is cancelled and the error is routed through onError.
        if (g_2.h(this, subscription)) {

            try {
                d.accept(this);
            } catch (final Throwable throwable) {
                x4.b_2.b(throwable);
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
    public boolean f() {
        return get() == g_2.CANCELLED;
    }

    @Override
    public void d(final long n) {
        ((c7.c_2) get()).d(n);
    }

    @Override
    public void cancel() {
        g_2.a(this);
    }
}
