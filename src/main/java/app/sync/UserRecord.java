/*
 * Pairs a name with an item map in final fields. The map is kept exactly as passed, not copied.
 */
package app.sync;

import java.util.Map;

public class UserRecord {
    private final Map items;
    private final String name;

    public UserRecord(String name, Map items) {
        this.name = name;
        this.items = items;
    }

    public String getName() {
        return this.name;
    }

    public Map getItems() {
        return this.items;
    }
}
