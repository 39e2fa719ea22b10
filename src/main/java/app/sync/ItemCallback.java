/*
 * Receives read results either one at a time, as an action and a JSON value, or as a whole record
 * list.
 */
package app.sync;

public interface ItemCallback {
    void onItem(String action, String jsonValue);

    void onItems(UserRecordList list);
}
