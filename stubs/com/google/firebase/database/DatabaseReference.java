// Stand-in for the Realtime Database's DatabaseReference: s() child, v() push, t() key, x() set,
// z() update children, w() remove. Writes are applied at once; their tasks are completed.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Arrays;
import java.util.Map;

public class DatabaseReference extends Query {

    private static long lastPushTime;
    private static int pushCount;

    DatabaseReference(FirebaseDatabase database, String[] path) {
        super(database, path);
    }

    public DatabaseReference s(String child) {
        String[] parts = Tree.split(child);
        String[] full = Arrays.copyOf(path, path.length + parts.length);
        System.arraycopy(parts, 0, full, path.length, parts.length);
        return new DatabaseReference(database, full);
    }

    /** A child with a new key; keys made later sort after earlier ones. */
    public DatabaseReference v() {
        long now = System.currentTimeMillis();
        synchronized (DatabaseReference.class) {
            pushCount = (now == lastPushTime ? pushCount + 1 : 0);
            lastPushTime = now;
            // Unlike Firebase's random 20-character push keys, these keys are made only of time
            // digits and a counter.
            return s(String.format("-%013d%04d", now, pushCount));
        }
    }

    public String t() {
        return path.length == 0 ? null : path[path.length - 1];
    }

    public Task<Void> x(Object value) {
        synchronized (database) {
            Tree.set(database.root, path, value);
        }
        return Tasks.forResult(null);
    }

    public Task<Void> z(Map updates) {
        synchronized (database) {
            for (Object key : updates.keySet()) {
                // Unlike the library, overlapping keys such as "a" and "a/b" are not rejected
                // here.
                s((String) key);
            }
            for (Object key : updates.keySet()) {
                s((String) key).x(updates.get(key));
            }
        }
        return Tasks.forResult(null);
    }

    public Task<Void> w() {
        return x(null);
    }
}
