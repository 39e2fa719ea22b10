// Stand-in for the sign-in service (Firebase Auth and Realtime Database): nobody is ever signed in,
// and every request is answered through its callback with an error.
package app.sync;

import java.util.Map;

import app.model.UserProfile;

public class SignedOutDatabase implements SyncDatabase {

    private static final String ERROR = "The sign-in service is not available.";

    private static void fail(ActionCallback callback) {
        if (callback != null) {
            callback.onResult("", ERROR);
        }
    }

    public void addUser(String userName, UserProfile profile, ActionCallback callback) { fail(callback); }

    public void renameItem(String key, String newKey, ActionCallback callback) { fail(callback); }

    public void storeItem(String key, String jsonValue, ActionCallback callback) { fail(callback); }

    public SyncSettings getSettings() { return null; }

    public void checkUser(String userName, ActionCallback callback) { fail(callback); }

    public String queryItems(String key, String comparison, Map params, ActionCallback callback) {
        fail(callback);
        return null;
    }

    public void requestReset(String userName, ActionCallback callback) { fail(callback); }

    public void changeEmail(String password, String newEmail, ActionCallback callback) { fail(callback); }

    public void readItems(String key, String startKey, String endKey, String field, boolean include, ItemCallback callback) {
        if (callback != null) {
            callback.onItem(null, ERROR);
        }
    }

    public void removeItem(String key, String value, ActionCallback callback) { fail(callback); }

    public String getUserName() { return null; }

    public void updateItem(String key, String jsonValue, ActionCallback callback) { fail(callback); }

    public void signIn(ActionCallback callback) { fail(callback); }

    public void deleteItem(String key, String field, ActionCallback callback) { fail(callback); }

    public void saveItem(String key, String jsonValue, ActionCallback callback) { fail(callback); }

    public boolean isEnabled() { return false; }

    public void close() { }
}
