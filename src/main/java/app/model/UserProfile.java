/*
 * Holds a user's values in insertion order, plus a separate key that stays null until setKey is
 * called. toMap copies only the values into a new map, so the key is not part of it.
 */
package app.model;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A user's record as stored by the sync database: its values and, once saved, its key there.
 */
public class UserProfile extends LinkedHashMap<String, Object> {

	private String key;

	public String getKey() {
		return key;
	}

	public boolean hasKey() {
		return key != null;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public Map<String, Object> toMap() {
		return new LinkedHashMap<>(this);
	}
}
