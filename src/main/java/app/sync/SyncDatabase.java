/*
 * Callback-driven store for users and keyed items. Most operations report their outcome through an
 * ActionCallback or ItemCallback instead of a return value. getSettings, getUserName and isEnabled
 * answer directly.
 */
package app.sync;

import java.util.Map;

import app.model.UserProfile;

public interface SyncDatabase {
    void addUser(String userName, UserProfile profile, ActionCallback callback);

    void renameItem(String key, String newKey, ActionCallback callback);

    void storeItem(String key, String jsonValue, ActionCallback callback);

    SyncSettings getSettings();

    void checkUser(String userName, ActionCallback callback);

    /**
     * Returns a string as well as reporting through the callback. SyncDatabaseHolder returns null
     * in its place when no database is present.
     */
    String queryItems(String key, String comparison, Map params, ActionCallback callback);

    void requestReset(String userName, ActionCallback callback);

    /** Changes the signed-in user's e-mail address, confirmed with the user's password. */
    void changeEmail(String password, String newEmail, ActionCallback callback);

    void readItems(String key, String startKey, String endKey, String field, boolean include, ItemCallback callback);

    void removeItem(String key, String value, ActionCallback callback);

    String getUserName();

    void signIn(ActionCallback callback);

    void deleteItem(String key, String field, ActionCallback callback);

    void saveItem(String key, String jsonValue, ActionCallback callback);

    boolean isEnabled();

    void close();
}
