/*
 * Wraps a SingleSource so that an error is replaced by another SingleSource chosen from that
 * error. Success passes straight through, while onError calls the function and subscribes its
 * result with the same downstream observer. The inner a_2 is the Disposable handed downstream, and
 * its AtomicReference holds the current upstream, so dispose reaches whichever source is active.
 */
package i5;

import io.reactivex.internal.observers.ResumeSingleObserver;

import java.util.concurrent.atomic.AtomicReference;

import io.reactivex.Single;
import io.reactivex.SingleObserver;
import io.reactivex.SingleSource;

public final class d_2 extends Single {
    final SingleSource a;
    final io.reactivex.functions.Function b;

    public d_2(SingleSource source, io.reactivex.functions.Function resumeFunction) {
        this.a = source;
        this.b = resumeFunction;
    }

    protected void subscribeActual(SingleObserver observer) {
        this.a.subscribe(new a_2(observer, this.b));
    }

    static final class a_2 extends AtomicReference<io.reactivex.disposables.Disposable> implements SingleObserver, io.reactivex.disposables.Disposable {
        final SingleObserver a;
        final io.reactivex.functions.Function b;

        a_2(SingleObserver actual, io.reactivex.functions.Function resumeFunction) {
            this.a = actual;
            this.b = resumeFunction;
        }

        public void onSubscribe(io.reactivex.disposables.Disposable d) {
            // setOnce accepts only the first Disposable, so downstream receives onSubscribe
            // exactly once.
            if (io.reactivex.internal.disposables.DisposableHelper.setOnce(this, d)) {
                this.a.onSubscribe(this);
            }

        }

        public void dispose() {
            io.reactivex.internal.disposables.DisposableHelper.dispose(this);
        }

        public boolean isDisposed() {
            return io.reactivex.internal.disposables.DisposableHelper.isDisposed((io.reactivex.disposables.Disposable)this.get());
        }

        public void onError(Throwable e) {
            Object u;
            try {
                // If the function throws or returns null, downstream gets a CompositeException
                // holding both errors, and nothing is resubscribed. throwIfFatal rethrows fatal
                // errors instead.
                u = (SingleSource)io.reactivex.internal.functions.ObjectHelper.requireNonNull(this.b.apply(e), "The nextFunction returned a null SingleSource.");
            } catch (Throwable ex) {
                io.reactivex.exceptions.Exceptions.throwIfFatal(ex);
                this.a.onError(new io.reactivex.exceptions.CompositeException(e, ex));
                return;
            }

            ((SingleSource)u).subscribe(new ResumeSingleObserver(this, this.a));
        }

        public void onSuccess(Object value) {
            this.a.onSuccess(value);
        }
    }
}
