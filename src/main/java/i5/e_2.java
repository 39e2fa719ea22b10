package i5;

import t4.f;
import t4.t_2;
import t4.u_2;

public final class e_2 extends f {
    final u_2 b;

    public e_2(u_2 source) {
        this.b = source;
    }

    public void I(c7.b_2 s) {
        this.b.c(new a_2(s));
    }

    static final class a_2 extends m5.c_2 implements t_2 {
        w4.b_2 c;

        a_2(c7.b_2 actual) {
            super(actual);
        }

        public void a(w4.b_2 d) {
            if (a5.b_2.i(this.c, d)) {
                this.c = d;
                a.c(this);
            }

        }

        public void cancel() {
            super.cancel();
            this.c.dispose();
        }

        public void onError(Throwable e) {
            a.onError(e);
        }

        public void onSuccess(Object t) {
            this.f(t);
        }
    }
}
