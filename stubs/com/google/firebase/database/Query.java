// Stand-in for the Realtime Database's Query: i() orders the children by a child value; m()/c()
// (startAt/endAt) bound it inclusively, l()/f() (startAfter/endBefore) exclusively; b() reads it
// once and answers on the main thread.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import x1.h_2;

public class Query {

    final FirebaseDatabase database;
    final String[] path;
    private final String orderBy;
    private final Object start;
    private final boolean startIncluded;
    private final Object end;
    private final boolean endIncluded;

    Query(FirebaseDatabase database, String[] path) {
        this(database, path, null, null, true, null, true);
    }

    private Query(FirebaseDatabase database, String[] path, String orderBy, Object start, boolean startIncluded,
                  Object end, boolean endIncluded) {
        this.database = database;
        this.path = path;
        this.orderBy = orderBy;
        this.start = start;
        this.startIncluded = startIncluded;
        this.end = end;
        this.endIncluded = endIncluded;
    }

    public Query i(String child) {
        return new Query(database, path, child, start, startIncluded, end, endIncluded);
    }

    public Query m(String value) {
        return new Query(database, path, orderBy, value, true, end, endIncluded);
    }

    public Query l(String value) {
        return new Query(database, path, orderBy, value, false, end, endIncluded);
    }

    public Query c(String value) {
        return new Query(database, path, orderBy, start, startIncluded, value, true);
    }

    public Query f(String value) {
        return new Query(database, path, orderBy, start, startIncluded, value, false);
    }

    public void b(final h_2 listener) {
        final DataSnapshot snapshot;
        synchronized (database) {
            snapshot = new DataSnapshot(path.length == 0 ? null : path[path.length - 1], select());
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.b(snapshot);
            }
        });
    }

    /** The value at the path, its children filtered and ordered as the query says. */
    private Object select() {
        Object value = Tree.copy(Tree.get(database.root, path));
        // Without i(), the bounds are ignored and the children keep their insertion order, whereas
        // the library orders them by key, or by priority when bounds are set.
        if (!(value instanceof Map) || orderBy == null) {
            return value;
        }
        List<Map.Entry<String, Object>> entries = new ArrayList<>(((Map<String, Object>) value).entrySet());
        entries.sort((a, b) -> {
            int order = Tree.compare(childValue(a.getValue()), childValue(b.getValue()));
            return order != 0 ? order : a.getKey().compareTo(b.getKey());
        });
        Map<String, Object> result = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : entries) {
            Object v = childValue(entry.getValue());
            if (start != null) {
                int c = Tree.compare(v, start);
                if (c < 0 || (c == 0 && !startIncluded)) {
                    continue;
                }
            }
            if (end != null) {
                int c = Tree.compare(v, end);
                if (c > 0 || (c == 0 && !endIncluded)) {
                    continue;
                }
            }
            result.put(entry.getKey(), entry.getValue());
        }
        return result;
    }

    private Object childValue(Object node) {
        // The child value is read by a single key only, whereas the library also follows a nested
        // path such as "a/b".
        return node instanceof Map ? ((Map<?, ?>) node).get(orderBy) : null;
    }
}
