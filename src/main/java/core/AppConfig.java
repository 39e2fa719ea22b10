/*
 * Keeps string settings as a list of SettingEntry objects found by key, with typed setters and
 * getters that convert booleans and ints to and from text. Every lookup is a linear scan through
 * findEntry, which returns the first entry with the key.
 */
package core;

import java.util.ArrayList;

/**
 * Settings held as SettingEntry items in the order they were first set; values are strings.
 */
public class AppConfig extends ArrayList {

	/**
	 * Returns the first match, so when addValue has put the same key twice, the later entries are
	 * hidden from all getters and from setValue.
	 */
	public SettingEntry findEntry(String key) {
		for (SettingEntry entry : (Iterable<SettingEntry>) this) {
			if (entry.getKey().equals(key)) {
				return entry;
			}
		}
		return null;
	}

	public boolean hasSetting(String key) {
		return findEntry(key) != null;
	}

	/**
	 * Always appends, even when the key is already set; setValue keeps one entry per key.
	 */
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

	/**
	 * The value of the key; "" when the key is not set.
	 */
	public String getString(String key) {
		SettingEntry entry = findEntry(key);
		return entry != null ? entry.getValue() : "";
	}

	/**
	 * The value of the key; the default when the key is not set.
	 */
	public String getString(String key, String defaultValue) {
		SettingEntry entry = findEntry(key);
		return entry != null ? entry.getValue() : defaultValue;
	}

	/**
	 * The value of the key as a number; the default when the key is not set or not a number.
	 */
	public int getInt(String key, int defaultValue) {
		try {
			// An absent key yields the default's own text, which parses back to the default; a set
			// value is trimmed first, so " 42 " gives 42 and "abc" falls to the catch.
			return Integer.parseInt(getString(key, Integer.toString(defaultValue)).trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	/**
	 * True when the key is set, even to an empty value.
	 */
	public boolean has(String key) {
		return findEntry(key) != null;
	}

	/**
	 * True only when the value of the key is "true" (any case).
	 */
	public boolean getBoolean(String key) {
		// An absent key gives "", which parses to false, as does any text other than "true".
		return Boolean.parseBoolean(getString(key));
	}

	/**
	 * Removes the setting with the key, when there is one.
	 */
	public void removeSetting(String key) {
		SettingEntry entry = findEntry(key);
		if (entry != null) {
			// remove uses SettingEntry.equals, which compares key and value, so it drops the first
			// entry equal to the one found.
			remove(entry);
		}
	}

	/**
	 * The value of the key as a number; 0 when the key is not set or not a number.
	 */
	public int getInt(String key) {
		return getInt(key, 0);
	}

	public boolean isEnabled(String key) {
		return getBoolean(key);
	}
}
