// Stand-in for the Realtime Database server and its client (an outside service): one tree of
// values kept in memory for the app's run. b() is getInstance(), e() the root reference.
package com.google.firebase.database;

import java.util.LinkedHashMap;
import java.util.Map;

public class FirebaseDatabase {

    private static FirebaseDatabase instance;

    final Map<String, Object> root = new LinkedHashMap<>();

    public static synchronized FirebaseDatabase b() {
        if (instance == null) {
            instance = new FirebaseDatabase();
        }
        return instance;
    }

    public DatabaseReference e() {
        return new DatabaseReference(this, new String[0]);
    }
}
