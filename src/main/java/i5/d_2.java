package i5;

import d5.f;

import java.util.concurrent.atomic.AtomicReference;

import t4.s_2;
import t4.t_2;
import t4.u_2;

public final class d_2 extends s_2 {
    final u_2 a;
    final z4.e_2 b;

    public d_2(u_2 source, z4.e_2 resumeFunction) {
        this.a = source;
        this.b = resumeFunction;
    }

    protected void k(t_2 observer) {
        this.a.c(new a_2(observer, this.b));
    }

    static final class a_2 extends AtomicReference<w4.b_2> implements t_2, w4.b_2 {
        final t_2 a;
        final z4.e_2 b;

        a_2(t_2 actual, z4.e_2 resumeFunction) {
            this.a = actual;
            this.b = resumeFunction;
        }

        public void a(w4.b_2 d) {
            if (a5.b_2.h(this, d)) {
                this.a.a(this);
            }

        }

        public void dispose() {
            a5.b_2.a(this);
        }

        public boolean f() {
            return a5.b_2.b((w4.b_2)this.get());
        }

        public void onError(Throwable e) {
            Object u;
            try {
                u = (u_2)b5.b_2.d(this.b.apply(e), "The nextFunction returned a null SingleSource.");
            } catch (Throwable ex) {
                x4.b_2.b(ex);
                this.a.onError(new x4.a_2(e, ex));
                return;
            }

            ((u_2)u).c(new f(this, this.a));
        }

        public void onSuccess(Object value) {
            this.a.onSuccess(value);
        }
    }
}
