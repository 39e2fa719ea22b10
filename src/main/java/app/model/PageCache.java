/*
 * Stores computed values under string keys in a plain hash map. The typed getters fall back to the
 * default when the key is absent or holds a value of another type, so a String stored under a key
 * read by getInt gives the default rather than a cast error.
 */
package app.model;

import java.util.HashMap;

/**
 * Values computed for a book or page, kept by key until cleared.
 */
public class PageCache extends HashMap<String, Object> {

	public int getInt(String key, int defaultValue) {
		Object value = get(key);
		return value instanceof Integer ? (Integer) value : defaultValue;
	}

	public void putInt(String key, int value) {
		put(key, value);
	}

	public boolean getBool(String key, boolean defaultValue) {
		Object value = get(key);
		return value instanceof Boolean ? (Boolean) value : defaultValue;
	}

	public void putBool(String key, boolean value) {
		put(key, value);
	}

	public void putValue(String key, Object value) {
		put(key, value);
	}
}
