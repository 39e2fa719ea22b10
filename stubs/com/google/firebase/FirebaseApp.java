// Stand-in for FirebaseApp (outside library): the app's connection to its Firebase project; the
// stand-in has only the default one, made on first use.
package com.google.firebase;

import java.util.HashMap;
import java.util.Map;

public class FirebaseApp {

    private static final String DEFAULT_APP_NAME = "[DEFAULT]";

    private static final Map<String, FirebaseApp> apps = new HashMap<>();

    private final String name;

    private FirebaseApp(String name) {
        this.name = name;
    }

    /**
     * FirebaseApp throws IllegalStateException here when no default app was initialized; this stub
     * makes one instead.
     */
    public static synchronized FirebaseApp getInstance() {
        if (!apps.containsKey(DEFAULT_APP_NAME)) {
            apps.put(DEFAULT_APP_NAME, new FirebaseApp(DEFAULT_APP_NAME));
        }
        return apps.get(DEFAULT_APP_NAME);
    }

    public static synchronized FirebaseApp getInstance(String name) {
        FirebaseApp app = apps.get(name);
        if (app == null) {
            throw new IllegalStateException("FirebaseApp with name " + name + " doesn't exist.");
        }
        return app;
    }

    public String getName() {
        return name;
    }
}
