package app.sync;

/**
 * Callback for the result of a database action.
 */
public interface ActionCallback {
    /**
     * Receives a status or an error; the holder passes a null status with an error text when no
     * database exists.
     */
    void onResult(String status, String error);

    void onComplete();
}
