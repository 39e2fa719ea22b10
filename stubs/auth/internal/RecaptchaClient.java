// Stand-in for Firebase Auth's internal reCAPTCHA Enterprise client (outside library): a() gets
// the client for a site key, b() a token from that client for an action.
package auth.internal;

import com.google.android.gms.tasks.Task;
import com.google.android.recaptcha.RecaptchaAction;
import com.google.firebase.FirebaseApp;

interface RecaptchaClient {

    Task a(FirebaseApp app, String siteKey);

    Task b(Object client, RecaptchaAction action);
}
