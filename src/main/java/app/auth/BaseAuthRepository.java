/*
 * Implements SyncDatabase's account operations on FirebaseAuth by turning each asynchronous Task
 * into calls on an ActionCallback. Finished tasks go through handleSignInResult, whose failures
 * carry a type taken from l_2 exceptions, or through handleAuthTask, whose failures always carry
 * an empty type; both call onComplete on success. Account changes first run reauthenticateUser and
 * start the change only from its onComplete, so a failed reauthentication reaches the caller's
 * onResult and the change never runs. Subclasses set the listener fields and report through
 * notifyError, notifyData and notifySuccess.
 */
package app.auth;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseException;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.h_2;
import com.google.firebase.auth.l_2;
import com.google.firebase.auth.p0_2;

import app.sync.SyncDatabase;

import app.sync.ActionCallback;
import app.sync.ItemCallback;
import app.sync.SyncSettings;
import app.sync.UserRecordList;

import util.StringUtils;

public abstract class BaseAuthRepository implements SyncDatabase {

    /**
     * Receives notifySuccess and notifyError calls. Every setListener call replaces it, so only
     * the most recent caller is notified.
     */
    private ActionCallback listener;

    /**
     * Receives notifyData calls, and receives notifyError calls only while listener is null.
     */
    private ItemCallback fallbackListener;

    /**
     * With a non-empty path, runs {@link #deleteItem} for that path and the user's uid
     * before the user action; otherwise runs the user action directly.
     */
    private void reauthenticate(final FirebaseUser user, final String password, final ActionCallback callback) {

        // The deleteItem callback decides whether the chain goes on. Only its onComplete leads to
        // runUserAction, and its onResult goes straight to the caller, so a failed deletion stops
        // the chain. An empty value skips the deletion.
        if (StringUtils.isNotEmpty(password)) {
            // The second argument is user.v0(), the same value that getSettings stores as the uid.
            this.deleteItem(password, user.v0(), new ActionCallback() {
                @Override
                public void onComplete() {
                    runUserAction(BaseAuthRepository.this, user, callback);
                }

                @Override
                public void onResult(String type, String message) {
                    callback.onResult(type, message);
                }
            });
        } else {
            runUserAction(this, user, callback);
        }
    }

    /**
     * These static helpers take the repository explicitly so that the anonymous callbacks can
     * reach the private methods through BaseAuthRepository.this. Each one only forwards its
     * arguments.
     */
    static void runUserAction(BaseAuthRepository repo, FirebaseUser user, ActionCallback callback) {
        repo.sendVerificationEmail(user, callback);
    }

    /**
     * Used by signIn, storeItem and saveItem, whose failures carry an error type.
     */
    static void handleSignInResult(BaseAuthRepository repo, Task task, ActionCallback callback) {
        repo.handleLinkResult(task, callback);
    }

    /**
     * Used by every other operation, so their failures report an empty type.
     */
    static void handleAuthTask(BaseAuthRepository repo, Task task, ActionCallback callback) {
        repo.handleUpdateResult(task, callback);
    }

    static void reauthenticateAndRun(BaseAuthRepository repo, FirebaseUser user, String password, ActionCallback callback) {
        repo.reauthenticate(user, password, callback);
    }

    /**
     * Runs i0() on the user and reports the resulting Task through handleAuthTask.
     */
    private void sendVerificationEmail(final FirebaseUser user, final ActionCallback callback) {
        user.i0().addOnCompleteListener(new OnCompleteListener() {
            @Override
            public void onComplete(Task task) {
                handleAuthTask(BaseAuthRepository.this, task, callback);
            }
        });
    }

    private void handleLinkResult(Task task, ActionCallback callback) {

        if (task.isSuccessful()) {
            notifySuccessCallback(callback);
        } else {
            notifyFirebaseError(task, callback);
        }
    }

    private void handleUpdateResult(Task task, ActionCallback callback) {

        if (task.isSuccessful()) {
            notifySuccessCallback(callback);
        } else {
            notifyGenericError(task, callback);
        }
    }

    /**
     * Casts the task's exception to FirebaseException. When it is an l_2, its a() value becomes
     * the type. Any other failure gets an empty type, and with no exception at all both strings
     * are empty.
     */
    private void notifyFirebaseError(Task task, ActionCallback callback) {

        FirebaseException fe = (FirebaseException) task.getException();

        String message = (fe != null ? fe.getMessage() : "");
        String type = "";

        if (fe instanceof l_2)
            type = ((l_2) fe).a();

        if (callback != null)
            callback.onResult(type, message);
    }

    /**
     * Never inspects the exception's class, so the type is always "" and only the message varies.
     */
    private void notifyGenericError(Task task, ActionCallback callback) {

        Throwable exception = task.getException();
        String message = (exception != null ? exception.getMessage() : "");

        if (callback != null)
            callback.onResult("", message);

    }

    /**
     * A null callback is accepted here and in both error paths, so a call made without a callback
     * doesn't throw.
     */
    private void notifySuccessCallback(ActionCallback callback) {
        if (callback != null)
            callback.onComplete();
    }

    /**
     * When a listener is set, the fallback is never told of the error, even during readItems,
     * which sets only the fallback. The fallback gets the error through onItem only while listener
     * is null.
     */
    protected void notifyError(String type, String message) {
        if (listener != null) {
            listener.onResult(type, message);
        } else {
            if (fallbackListener != null)
                fallbackListener.onItem(type, message);
        }
    }

    protected void notifyData(UserRecordList items) {
        if (this.fallbackListener != null)
            fallbackListener.onItems(items);
    }

    /**
     * With no listener, the success is dropped.
     */
    protected void notifySuccess() {

        if (listener != null)
            listener.onComplete();

    }

    /**
     * Reauthenticates the signed-in user with the user's email and the given password.
     * Nothing happens when there is no signed-in user or no email.
     *
     * @param password the current password
     * @param callback the callback for the reauthentication result
     */
    public void reauthenticateUser(String password, final ActionCallback callback) {
        // If e() returns null or the user has no email, the callback is never invoked, so a caller
        // waiting on it gets no reply.
        FirebaseUser user = FirebaseAuth.getInstance().e();
        if (user != null) {
            String email = user.getEmail();
            if (email != null && StringUtils.isNotEmpty(email)) {
                // Builds the argument for x0 with h_2.a from the user's email and the supplied
                // password.
                h_2 credential = h_2.a(email, password);
                user.x0(credential).addOnCompleteListener(new OnCompleteListener() {

                    public void onComplete(Task task) {
                        handleAuthTask(BaseAuthRepository.this, task, callback);
                    }
                });
            }
        }
    }

    protected void setListener(ActionCallback listener) {
        this.listener = listener;
    }

    protected void setFallbackListener(ItemCallback listener) {
        this.fallbackListener = listener;
    }

    @Override
    public SyncSettings getSettings() {
        // Returns null when e() gives no user. Otherwise it returns a new SyncSettings holding
        // v0() as the uid, plus the email and display name.
        SyncSettings ui = null;
        FirebaseUser user = FirebaseAuth.getInstance().e();

        if (user != null) {
            ui = new SyncSettings();
            ui.setUid(user.v0());
            ui.setEmail(user.getEmail());
            ui.setDisplayName(user.getDisplayName());
        }

        return ui;
    }

    @Override
    public String getUserName() {
        String uid = null;
        FirebaseAuth auth = FirebaseAuth.getInstance();
        if (auth.e() != null)
            uid = auth.e().v0();

        return uid;
    }

    @Override
    public void signIn(final ActionCallback callback) {
        // The Task from k() goes through the sign-in handler, so l_2 error types reach the
        // callback.
        FirebaseAuth.getInstance().k().addOnCompleteListener(new OnCompleteListener() {
            @Override
            public void onComplete(Task task) {
                handleSignInResult(BaseAuthRepository.this, task, callback);
            }
        });
    }

    @Override
    public boolean isEnabled() {
        // Every DatabaseAuthRepository operation checks this first and does nothing when it
        // returns false.
        return (FirebaseAuth.getInstance().e() != null);
    }

    @Override
    public void renameItem(final String currentPassword, final String password, final ActionCallback callback) {
        final FirebaseUser user = FirebaseAuth.getInstance().e();
        if (user != null) {
            // currentPassword is used for reauthentication, and y0 receives the new password only
            // after that succeeds. With no user, the callback is never invoked.
            reauthenticateUser(currentPassword, new ActionCallback() {

                @Override
                public void onComplete() {

                    user.y0(password).addOnCompleteListener(new OnCompleteListener() {

                        @Override
                        public void onComplete(Task task) {
                            handleAuthTask(BaseAuthRepository.this, task, callback);
                        }
                    });
                }

                @Override
                public void onResult(String type, String message) {
                    callback.onResult(type, message);
                }
            });
        }
    }

    @Override
    public void checkUser(String email, final ActionCallback callback) {
        FirebaseAuth.getInstance().h(email).addOnCompleteListener(new OnCompleteListener() {
            @Override
            public void onComplete(Task task) {
                handleAuthTask(BaseAuthRepository.this, task, callback);
            }
        });

    }

    @Override
    public void storeItem(String email, String password, final ActionCallback callback) {
        // storeItem passes its arguments to c() and saveItem passes them to m(); both report
        // through the sign-in handler.
        FirebaseAuth.getInstance().c(email, password).addOnCompleteListener(new OnCompleteListener() {
            @Override
            public void onComplete(Task task) {
                handleSignInResult(BaseAuthRepository.this, task, callback);
            }
        });
    }

    @Override
    public void close() {
        FirebaseAuth.getInstance().n();
    }

    @Override
    public void changeEmail(String oldEmail, final String newEmail, final ActionCallback callback) {
        final FirebaseUser user = FirebaseAuth.getInstance().e();
        if (user != null) {
            // oldEmail goes to reauthenticateUser as its password argument, and z0 runs with
            // newEmail only after that succeeds.
            reauthenticateUser(oldEmail, new ActionCallback() {

                @Override
                public void onComplete() {
                    user.z0(newEmail).addOnCompleteListener(new OnCompleteListener() {

                        @Override
                        public void onComplete(Task task) {
                            handleAuthTask(BaseAuthRepository.this, task, callback);
                        }
                    });
                }

                @Override
                public void onResult(String type, String message) {
                    callback.onResult(type, message);
                }
            });
        }
    }

    @Override
    public void removeItem(String password, final String reauthPassword, final ActionCallback callback) {

        final FirebaseUser user = FirebaseAuth.getInstance().e();
        if (user != null) {
            // Runs three steps in order: reauthenticateUser with password, then deleteItem with
            // reauthPassword as its path when that is non-empty, then i0 through runUserAction. An
            // error at any step reaches callback.onResult and stops the chain.
            reauthenticateUser(password, new ActionCallback() {

                @Override
                public void onComplete() {
                    reauthenticateAndRun(BaseAuthRepository.this, user, reauthPassword, callback);
                }

                @Override
                public void onResult(String type, String message) {
                    callback.onResult(type, message);
                }
            });
        }
    }

    @Override
    public void requestReset(String name, final ActionCallback callback) {
        final FirebaseUser user = FirebaseAuth.getInstance().e();
        if (user != null) {
            // Sets name through b() and passes the built value to A0. Unlike the other account
            // changes, no reauthentication runs first.
            p0_2.a_2 profileUpdates = new p0_2.a_2();
            profileUpdates.b(name);

            user.A0(profileUpdates.a()).addOnCompleteListener(new OnCompleteListener() {

                @Override
                public void onComplete(Task task) {
                    handleAuthTask(BaseAuthRepository.this, task, callback);
                }
            });
        }
    }

    @Override
    public void saveItem(String email, String password, final ActionCallback callback) {
        FirebaseAuth.getInstance().m(email, password).addOnCompleteListener(new OnCompleteListener() {
            @Override
            public void onComplete(Task task) {
                handleSignInResult(BaseAuthRepository.this, task, callback);
            }
        });
    }
}
