/*
 * Raw ArrayList of records. addRecord wraps each key and map pair into one UserRecord.
 */
package app.sync;

import java.util.ArrayList;
import java.util.Map;

public class UserRecordList extends ArrayList {
    public UserRecordList(){}

    public void addRecord(String key, Map value) {
        add(new UserRecord(key, value));
    }
}
