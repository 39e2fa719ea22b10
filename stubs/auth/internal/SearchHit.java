// Stand-in for Firebase Auth's internal step that turns a reCAPTCHA client into a token for an
// action (outside library; the name is the one RecaptchaTokenManager uses).
package auth.internal;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.recaptcha.RecaptchaAction;

final class SearchHit implements Continuation<Object, Task> {

    private final RecaptchaTokenManager manager;
    private final RecaptchaAction action;

    SearchHit(RecaptchaTokenManager manager, RecaptchaAction action) {
        this.manager = manager;
        this.action = action;
    }

    @Override
    public Task then(Task task) {
        if (!task.isSuccessful()) {
            return Tasks.forException(task.getException());
        }
        return manager.tokenSource.b(task.getResult(), action);
    }
}
