package core;

import java.util.ArrayList;

/**
 * Settings held as SettingEntry items in the order they were first set; values are strings.
 */
public class AppConfig extends ArrayList {

	public SettingEntry findEntry(String key) {
		for (SettingEntry entry : (Iterable<SettingEntry>) this) {
			if (entry.getKey().equals(key)) {
				return entry;
			}
		}
		return null;
	}

	public void addValue(String key, String value) {
		add(new SettingEntry(key, value));
	}

	/**
	 * Replaces the value of an existing key, or adds the key.
	 */
	public void setValue(String key, String value) {
		SettingEntry entry = findEntry(key);
		if (entry != null) {
			entry.setValue(value);
		} else {
			addValue(key, value);
		}
	}

	public void setBoolean(String key, boolean value) {
		setValue(key, Boolean.toString(value));
	}

	public void setInt(String key, int value) {
		setValue(key, Integer.toString(value));
	}
}
