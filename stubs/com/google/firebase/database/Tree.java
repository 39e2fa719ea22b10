// Part of the Realtime Database stand-in: the stored tree of values (Maps for nodes; Strings,
// Numbers and Booleans for leaves) and the order in which the server compares values.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import x1.b_2;

final class Tree {

    private Tree() {
    }

    /** The keys of a path such as "/users/abc"; keys may not contain . # $ [ ]. */
    static String[] split(String path) {
        List<String> keys = new ArrayList<>();
        for (String key : path.split("/")) {
            if (key.matches(".*[.#$\\[\\]].*")) {
                throw new b_2("Invalid Firebase Database path: " + path
                        + ". Firebase Database paths must not contain '.', '#', '$', '[', or ']'");
            }
            if (!key.isEmpty()) {
                keys.add(key);
            }
        }
        return keys.toArray(new String[0]);
    }

    static Object get(Map<String, Object> root, String[] path) {
        Object node = root;
        for (String key : path) {
            node = node instanceof Map ? ((Map<?, ?>) node).get(key) : null;
        }
        return node;
    }

    /** Stores a copy of the value at the path; null removes it, and nodes left empty go too. */
    static void set(Map<String, Object> root, String[] path, Object value) {
        if (path.length == 0) {
            root.clear();
            if (value instanceof Map) {
                root.putAll((Map<String, Object>) copy(value));
            }
            return;
        }
        Map<String, Object>[] nodes = new Map[path.length];
        Map<String, Object> node = root;
        for (int i = 0; i < path.length - 1; i++) {
            nodes[i] = node;
            Object child = node.get(path[i]);
            if (!(child instanceof Map)) {
                if (value == null) {
                    return;
                }
                child = new LinkedHashMap<String, Object>();
                node.put(path[i], child);
            }
            node = (Map<String, Object>) child;
        }
        nodes[path.length - 1] = node;
        Object stored = copy(value);
        if (stored == null || (stored instanceof Map && ((Map<?, ?>) stored).isEmpty())) {
            node.remove(path[path.length - 1]);
            for (int i = path.length - 1; i > 0 && nodes[i].isEmpty(); i--) {
                nodes[i - 1].remove(path[i - 1]);
            }
        } else {
            node.put(path[path.length - 1], stored);
        }
    }

    static Object copy(Object value) {
        if (value instanceof Map) {
            Map<String, Object> result = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                Object child = copy(entry.getValue());
                if (child != null) {
                    result.put(String.valueOf(entry.getKey()), child);
                }
            }
            return result;
        }
        // A value that is not a Map is kept as given, so a List or any other object stays one
        // leaf, whereas the library splits a List into children "0", "1" and so on and turns other
        // objects into maps of their getters.
        return value;
    }

    /** Null first, then false, true, numbers, strings and nodes, as the server orders them. */
    static int compare(Object a, Object b) {
        int rank = Integer.compare(rank(a), rank(b));
        if (rank != 0) {
            return rank;
        }
        if (a instanceof Boolean) {
            return Boolean.compare((Boolean) a, (Boolean) b);
        }
        if (a instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        if (a instanceof String) {
            return ((String) a).compareTo((String) b);
        }
        return 0;
    }

    private static int rank(Object value) {
        if (value == null) {
            return 0;
        }
        if (value instanceof Boolean) {
            return 1;
        }
        if (value instanceof Number) {
            return 2;
        }
        return value instanceof String ? 3 : 4;
    }
}
