/*
 * Produces token tasks keyed by a string, where a blank key is folded into "*". getToken either
 * reuses the task held in pendingTasks for that key or, when forceRefresh is set or nothing is
 * held, asks fetchToken for a new one, then chains SearchHit with the requested action. fetchToken
 * repeats the availability check and key folding, so it can also be called on its own, and starts
 * a fresh fetch through the auth object's K call followed by FetchTokenContinuation. The zzadq
 * client is assigned only through the static setClient, and isInitialized reports on it.
 */
package auth.internal;

import com.google.android.gms.internal.firebase_auth_api.zzac;
import com.google.android.gms.internal.firebase_auth_api.zzadq;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.recaptcha.RecaptchaAction;
import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.FirebaseAuth;

import java.util.HashMap;
import java.util.Map;

public final class RecaptchaTokenManager {
    final FirebaseAuth auth;
    final FirebaseApp app;
    private zzadq client;
    final RecaptchaClient tokenSource;
    /**
     * Keyed by the folded key; both token methods read it before starting new work.
     */
    final Map pendingTasks;

    public RecaptchaTokenManager(FirebaseApp app, FirebaseAuth auth) {
        RecaptchaClientImpl clientImpl = new RecaptchaClientImpl();
        this.pendingTasks = new HashMap();
        this.app = app;
        this.auth = auth;
        this.tokenSource = clientImpl;
    }

    public static void checkAvailable() throws RecaptchaException {
    }

    private final Task getPendingTask(String key) {
        return (Task) this.pendingTasks.get(key);
    }

    // Empty keys share the wildcard entry
    private static String normalizeKey(String key) {
        return zzac.zzd(key) ? "*" : key;
    }

    public final Task getToken(String key, Boolean forceRefresh, RecaptchaAction action) {
        try {
            checkAvailable();
        } catch (RecaptchaException e) {
            return Tasks.forException(e);
        }

        key = normalizeKey(key);
        Task pending = this.getPendingTask(key);
        Task source;
        // forceRefresh is unboxed here and in fetchToken, so it must be non-null.
        if (!forceRefresh && pending != null) {
            source = pending;
        } else {
            source = this.fetchToken(key, forceRefresh);
        }

        // Both the reused and the fresh task end in the same continuation, which receives this
        // manager and the action.
        return source.continueWithTask(new SearchHit(this, action));
    }

    public final Task fetchToken(String key, Boolean forceRefresh) {
        try {
            checkAvailable();
        } catch (RecaptchaException e) {
            return Tasks.forException(e);
        }

        key = normalizeKey(key);
        if (!forceRefresh) {
            Task pending = this.getPendingTask(key);
            if (pending != null) {
                return pending;
            }
        }

        return this.auth.K("RECAPTCHA_ENTERPRISE").continueWithTask(new FetchTokenContinuation(this, key));
    }

    public final boolean isInitialized() {
        // True only once setClient has stored a client and that client's zzc check passes.
        return this.client != null && this.client.zzc();
    }


    static void setClient(RecaptchaTokenManager manager, zzadq client) {
        manager.client = client;
    }
}
