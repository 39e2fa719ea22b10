// Stand-in for the Realtime Database's DataSnapshot: c() the key, e() the value (a Map for a node),
// b() the children in the order of the query that read them.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataSnapshot {

    private final String key;
    private final Object value;
    private final List<DataSnapshot> children = new ArrayList<>();

    DataSnapshot(String key, Object value) {
        this.key = key;
        this.value = value;
        if (value instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                children.add(new DataSnapshot((String) entry.getKey(), entry.getValue()));
            }
        }
    }

    public Iterable<DataSnapshot> b() {
        return children;
    }

    public String c() {
        return key;
    }

    public Object e() {
        return value;
    }
}
