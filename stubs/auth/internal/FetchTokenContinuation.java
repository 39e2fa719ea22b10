// Stand-in for Firebase Auth's internal step after the reCAPTCHA configuration is fetched
// (outside library): keeps the configuration, asks for the client of its site key and stores that
// task under the key the manager looks it up by.
package auth.internal;

import com.google.android.gms.internal.firebase_auth_api.zzadq;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseException;

final class FetchTokenContinuation implements Continuation<Object, Task> {

    private final RecaptchaTokenManager manager;
    private final String key;

    FetchTokenContinuation(RecaptchaTokenManager manager, String key) {
        this.manager = manager;
        this.key = key;
    }

    @Override
    public Task then(Task task) {
        if (!task.isSuccessful()) {
            return Tasks.forException(task.getException());
        }
        zzadq config = (zzadq) task.getResult();
        RecaptchaTokenManager.setClient(manager, config);
        Task client = config.zzc()
                ? manager.tokenSource.a(manager.app, config.zza())
                : Tasks.forException(new FirebaseException(
                        "No Recaptcha Enterprise siteKey configured for tenant/project " + key));
        manager.pendingTasks.put(key, client);
        return client;
    }
}
