package l5;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import m5.g_2;

import n5.h_2;

import t4.i_2;

/**
 * The AtomicInteger value and b are passed to every h_2 call.
 */
public class d_2 extends AtomicInteger implements i_2, c7.c_2 {

    final c7.b_2 a;
    final AtomicLong c;
    final AtomicReference d;
    final AtomicBoolean e;

    final n5.c_2 b;

    volatile boolean f;

    public d_2 (final c7.b_2 downstream) {
        this.a = downstream;
        b = new n5.c_2();
        c = new AtomicLong();
        d = new AtomicReference <>();
        e = new AtomicBoolean();
    }

    @Override
    public void d(final long n) {
        // Zero is rejected too: d(0) cancels and emits IllegalArgumentException.
        if (n <= 0) {
            cancel();
            onError(new IllegalArgumentException(
                    "§3.9 violated: positive request amount required but it was " + n));
        } else {
            g_2.b(d, c, n);
        }
    }

    @Override
    public void c(final c7.c_2 subscription) {
        // Only the first subscription passes. A later one is cancelled, this is cancelled, and
        // IllegalStateException is emitted.
        if (e.compareAndSet(false, true)) {
            // The downstream receives this before the subscription is handed to g_2.c.
            a.c(this);
            g_2.c(d, c, subscription);
        } else {
            subscription.cancel();
            cancel();
            onError(new IllegalStateException(
                    "§2.12 violated: onSubscribe must be called at most once"));
        }
    }

    @Override
    public void b(final Object t) {
        h_2.c(a, t, this, b);
    }

    @Override
    public void onError(final Throwable throwable) {
        // f is set before the terminal signal, so a later cancel() skips g_2.a(d).
        f = true;
        h_2.b(a, throwable, this, b);
    }

    @Override
    public void onComplete() {
        f = true;
        h_2.a(a, this, b);
    }

    @Override
    public void cancel() {
        if (!f) {
            g_2.a(d);
        }
    }
}
