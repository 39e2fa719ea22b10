package l5;

import c5.f;
import c5.g_2;

import t4.i_2;

public abstract class b_2 implements i_2, g_2 {

    final protected c7.b_2 a;

    protected g_2 c;
    protected c7.c_2 b;

    protected int e;
    protected boolean d;

    public b_2(final c7.b_2 downstream) {
        this.a = downstream;
    }

    @Override
    public final void c(final c7.c_2 subscription) {
        // Only a subscription accepted by m5.g_2.j is stored and forwarded.
        if (m5.g_2.j(b, subscription)) {
            b = subscription;

            // c stays null for a subscription that is not a g_2, and isEmpty and clear then fail.
            if (subscription instanceof g_2) {
                c = (g_2) subscription;
            }

            // a() runs only after the downstream received this object; f() returning false skips
            // both.
            if (f()) {
                a.c(this);
                a();
            }
        }
    }

    @Override
    public void onError(final Throwable throwable) {
        // d admits one terminal event. A repeated onError goes to o5.a_2.q, and a late onComplete
        // is ignored.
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
     * Mode 5 has flag 4 set and returns 0 without asking c. Mode 2 asks c, and a nonzero answer is
     * stored in e.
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
     * The upstream is cancelled before onError, so the downstream sees the error only after
     * cancellation.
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
