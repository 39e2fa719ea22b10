/*
 * Forwards calls to whatever getDatabase returns at call time and checks for null before each
 * delegation. With no database, value methods return null or false and closeDatabase does nothing.
 * The callback methods instead pass an error message to the callback with a null status, and skip
 * even that when the callback itself is null.
 */
package app.sync;

import java.util.Map;

import app.model.UserProfile;

/**
 * This holds a database object, allows delegation of access to it,
 * and handles the case where it is missing.
 * Subclasses provide the database.
 */
public abstract class SyncDatabaseHolder {
    private boolean hasDb() {
        return (getDatabase() != null);
    }

    public abstract SyncDatabase getDatabase();

    public String queryItems(String key, String comparison, Map params, ActionCallback callback) {
        return (hasDb() ? getDatabase().queryItems(key, comparison, params, callback) : null);
    }

    public void addUser(String userName, UserProfile profile, ActionCallback callback) {
        if (hasDb()) {
            getDatabase().addUser(userName, profile, callback);
        } else if (callback != null) {
            callback.onResult(null, "Unable to add user: database is not enabled.");
        }
    }

    public String getUserName() {
        return (hasDb() ? getDatabase().getUserName() : null);
    }

    /**
     * Signed in means a database exists and reports itself enabled. No database gives false.
     */
    public boolean isSignedIn() {
        return (hasDb() && getDatabase().isEnabled());
    }

    public void readItems(String key, String startKey, String endKey, String field, boolean include, ItemCallback callback) {
        if (hasDb()) {
            getDatabase().readItems(key, startKey, endKey, field, include, callback);
        } else if (callback != null) {
            // Read failures arrive through onItem, with the message in the JSON value slot and a
            // null action, not through onItems.
            callback.onItem(null, "Unable to read items: database is not enabled.");
        }
    }

    public void signIn(ActionCallback callback) {
        if (hasDb()) {
            getDatabase().signIn(callback);
        } else if (callback != null) {
            callback.onResult(null, "Unable to sign in: database is not enabled.");
        }
    }

    public void closeDatabase() {
        if (hasDb()) {
            getDatabase().close();
        }
    }
}
