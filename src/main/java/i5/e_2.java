/*
 * Exposes a SingleSource as a Flowable that emits its single value and then completes, or that
 * forwards its error.
 */
package i5;

import io.reactivex.Flowable;
import io.reactivex.SingleObserver;
import io.reactivex.SingleSource;

public final class e_2 extends Flowable {
    final SingleSource b;

    public e_2(SingleSource source) {
        this.b = source;
    }

    public void subscribeActual(org.reactivestreams.Subscriber s) {
        this.b.subscribe(new a_2(s));
    }

    static final class a_2 extends io.reactivex.internal.subscriptions.DeferredScalarSubscription implements SingleObserver {
        io.reactivex.disposables.Disposable c;

        a_2(org.reactivestreams.Subscriber actual) {
            super(actual);
        }

        public void onSubscribe(io.reactivex.disposables.Disposable d) {
            // validate accepts only the first Disposable, which is kept so that cancel can dispose
            // the upstream Single.
            if (io.reactivex.internal.disposables.DisposableHelper.validate(this.c, d)) {
                this.c = d;
                downstream.onSubscribe(this);
            }

        }

        public void cancel() {
            super.cancel();
            this.c.dispose();
        }

        public void onError(Throwable e) {
            downstream.onError(e);
        }

        public void onSuccess(Object t) {
            // complete holds the value until downstream has requested it, then emits it and
            // completes.
            this.complete(t);
        }
    }
}
