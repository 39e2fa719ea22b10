// Stand-in for Firebase Auth's internal reCAPTCHA Enterprise client (outside library): the
// reCAPTCHA service can't be had here, so each request fails.
package auth.internal;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.recaptcha.RecaptchaAction;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseException;

final class RecaptchaClientImpl implements RecaptchaClient {

    @Override
    public Task a(FirebaseApp app, String siteKey) {
        return Tasks.forException(new FirebaseException("reCAPTCHA Enterprise is not available."));
    }

    @Override
    public Task b(Object client, RecaptchaAction action) {
        return Tasks.forException(new FirebaseException("reCAPTCHA Enterprise is not available."));
    }
}
