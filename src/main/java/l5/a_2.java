package l5;

import c5.f;
import c5.g_2;

public abstract class a_2 implements c5.a_2, g_2 {

    final protected c5.a_2 a;

    protected g_2 c;
    protected c7.c_2 b;

    protected int e;
    protected boolean d;

    public a_2(final c5.a_2 downstream) {
        a = downstream;
    }

    @Override
    public final void c(final c7.c_2 subscription) {
        // The subscription is stored and passed downstream only when m5.g_2.j accepts it;
        // otherwise this call does nothing.
        if (m5.g_2.j(b, subscription)) {
            b = subscription;

            // c is set only when the subscription is also a g_2. isEmpty and clear read it without
            // a null check.
            if (subscription instanceof g_2) {
                c = (g_2) subscription;
            }

            // a() runs after the downstream got this object. When f() returns false, the
            // downstream is never handed this object.
            if (f()) {
                a.c(this);
                a();
            }
        }
    }

    @Override
    public void onError(final Throwable throwable) {
        // d makes terminal events one-shot. A second onError goes to o5.a_2.q, and onComplete
        // after any terminal event is dropped.
        if (d) {
            o5.a_2.q(throwable);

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
     * Returns 0 when c is null or flag 4 is set, otherwise c.g(mode); e keeps only nonzero
     * results. Mode 3 asks c, mode 7 returns 0.
     */
    protected final int i(final int mode) {
        final f queue = c;
        // with flag 4 set the upstream is not asked to fuse
        if (queue != null && (mode & 4) == 0) {
            final int m = queue.g(mode);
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
    public void d(final long n) {
        b.d(n);
    }

    @Override
    public void cancel() {
        b.cancel();
    }

    protected void a() {

    }

    /**
     * Order matters: x4.b_2.b, then cancel upstream, then the error goes downstream.
     */
    protected final void h(final Throwable throwable) {
        x4.b_2.b(throwable);
        b.cancel();

        onError(throwable);
    }

    protected boolean f() {
        return true;
    }
}
