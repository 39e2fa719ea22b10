// Stand-in for Firebase Authentication (an outside sign-in service): e-mail/password accounts kept
// in memory for the app's run, with the service's ERROR_* codes. e() is the current user,
// c() signs in, m() creates an account and signs it in, h() sends a password reset e-mail (the
// stand-in logs it), n() signs out, k() is the pending redirect sign-in (there never is one),
// K() the reCAPTCHA configuration (there is none).
package com.google.firebase.auth;

import android.util.Log;

import com.google.android.gms.internal.firebase_auth_api.zzadq;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import auth.internal.ProviderUserInfo;
import auth.internal.UserImpl;

public class FirebaseAuth {

    private static final Map<String, FirebaseAuth> instances = new HashMap<>();

    private final FirebaseApp app;

    /** Accounts by user id. */
    private final Map<String, Account> accounts = new LinkedHashMap<>();

    private FirebaseUser currentUser;

    private FirebaseAuth(FirebaseApp app) {
        this.app = app;
    }

    public static FirebaseAuth getInstance() {
        return getInstance(FirebaseApp.getInstance());
    }

    static synchronized FirebaseAuth getInstance(FirebaseApp app) {
        FirebaseAuth auth = instances.get(app.getName());
        if (auth == null) {
            auth = new FirebaseAuth(app);
            instances.put(app.getName(), auth);
        }
        return auth;
    }

    public synchronized FirebaseUser e() {
        return currentUser;
    }

    /**
     * FirebaseAuth's email sign-in throws IllegalArgumentException for an empty email or password
     * and resolves to an AuthResult. This stub instead returns a failed ERROR_INVALID_EMAIL task
     * for an empty address and resolves with a null result.
     */
    public synchronized Task c(String email, String password) {
        if (!isValidEmail(email)) {
            return invalidEmail();
        }
        Account account = findByEmail(email);
        if (account == null) {
            return userNotFound();
        }
        if (!account.password.equals(password)) {
            return wrongPassword();
        }
        currentUser = newUser(account);
        return Tasks.forResult(null);
    }

    /**
     * FirebaseAuth throws IllegalArgumentException for an empty password and leaves the length
     * rule to the service. This stub checks the 6-character minimum itself and answers a null
     * password with ERROR_WEAK_PASSWORD.
     */
    public synchronized Task m(String email, String password) {
        if (!isValidEmail(email)) {
            return invalidEmail();
        }
        if (password == null || password.length() < 6) {
            return weakPassword();
        }
        if (findByEmail(email) != null) {
            return emailInUse();
        }
        Account account = new Account(UUID.randomUUID().toString().replace("-", "").substring(0, 28), email, password);
        accounts.put(account.uid, account);
        currentUser = newUser(account);
        return Tasks.forResult(null);
    }

    public synchronized Task h(String email) {
        if (!isValidEmail(email)) {
            return invalidEmail();
        }
        if (findByEmail(email) == null) {
            return userNotFound();
        }
        Log.i("FirebaseAuth", "Password reset e-mail sent to " + email);
        return Tasks.forResult(null);
    }

    /**
     * FirebaseAuth's sign-out also notifies registered auth-state listeners, while this stub only
     * drops the current user.
     */
    public synchronized void n() {
        currentUser = null;
    }

    public Task k() {
        return Tasks.forException(new l_2("ERROR_NO_PENDING_SIGN_IN", "There is no pending sign-in."));
    }

    /** The project's reCAPTCHA configuration for the provider; the stand-in service has none. */
    public Task K(String provider) {
        return Tasks.forResult(new zzadq(null));
    }

    synchronized Task delete(FirebaseUser user) {
        Account account = accounts.remove(user.v0());
        if (account == null) {
            return userNotFound();
        }
        if (currentUser != null && currentUser.v0().equals(account.uid)) {
            currentUser = null;
        }
        return Tasks.forResult(null);
    }

    synchronized Task reauthenticate(FirebaseUser user, h_2 credential) {
        Account account = accounts.get(user.v0());
        if (account == null) {
            return userNotFound();
        }
        if (!account.email.equalsIgnoreCase(credential.email)) {
            return Tasks.forException(new l_2("ERROR_USER_MISMATCH",
                    "The supplied credentials do not correspond to the previously signed in user."));
        }
        return account.password.equals(credential.password) ? Tasks.forResult(null) : wrongPassword();
    }

    synchronized Task updatePassword(FirebaseUser user, String password) {
        Account account = accounts.get(user.v0());
        if (account == null) {
            return userNotFound();
        }
        if (password == null || password.length() < 6) {
            return weakPassword();
        }
        account.password = password;
        return Tasks.forResult(null);
    }

    synchronized Task updateEmail(FirebaseUser user, String email) {
        Account account = accounts.get(user.v0());
        if (account == null) {
            return userNotFound();
        }
        if (!isValidEmail(email)) {
            return invalidEmail();
        }
        Account other = findByEmail(email);
        if (other != null && other != account) {
            return emailInUse();
        }
        account.email = email;
        refresh(user, account);
        return Tasks.forResult(null);
    }

    synchronized Task updateProfile(FirebaseUser user, p0_2 request) {
        Account account = accounts.get(user.v0());
        if (account == null) {
            return userNotFound();
        }
        account.displayName = request.displayName;
        refresh(user, account);
        return Tasks.forResult(null);
    }

    private FirebaseUser newUser(Account account) {
        return new UserImpl(app, Collections.singletonList(account.info()));
    }

    private static void refresh(FirebaseUser user, Account account) {
        user.D0(Collections.singletonList(account.info()));
    }

    private Account findByEmail(String email) {
        for (Account account : accounts.values()) {
            if (account.email.equalsIgnoreCase(email)) {
                return account;
            }
        }
        return null;
    }

    private static boolean isValidEmail(String email) {
        return email != null && email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    }

    private static Task invalidEmail() {
        return Tasks.forException(new l_2("ERROR_INVALID_EMAIL", "The email address is badly formatted."));
    }

    private static Task weakPassword() {
        return Tasks.forException(new l_2("ERROR_WEAK_PASSWORD",
                "The given password is invalid. [ Password should be at least 6 characters ]"));
    }

    private static Task emailInUse() {
        return Tasks.forException(new l_2("ERROR_EMAIL_ALREADY_IN_USE",
                "The email address is already in use by another account."));
    }

    private static Task userNotFound() {
        return Tasks.forException(new l_2("ERROR_USER_NOT_FOUND",
                "There is no user record corresponding to this identifier. The user may have been deleted."));
    }

    private static Task wrongPassword() {
        return Tasks.forException(new l_2("ERROR_WRONG_PASSWORD",
                "The password is invalid or the user does not have a password."));
    }

    private static final class Account {
        final String uid;
        String email;
        String password;
        String displayName;

        Account(String uid, String email, String password) {
            this.uid = uid;
            this.email = email;
            this.password = password;
        }

        ProviderUserInfo info() {
            return new ProviderUserInfo(uid, "firebase", email, displayName);
        }
    }
}
