/*
 * Pairs a settings key, fixed at creation, with a value that can change.
 */
package core;

import java.util.Objects;

/**
 * One key and its value.
 */
public class SettingEntry {

	private final String key;
	private String value;

	public SettingEntry(String key, String value) {
		this.key = key;
		this.value = value;
	}

	public String getKey() {
		return key;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	@Override
	public boolean equals(Object object) {
		// Equal only when both key and value match, so two entries with one key and different
		// values are unequal; key.equals expects a non-null key.
		return object instanceof SettingEntry && key.equals(((SettingEntry) object).key)
				&& Objects.equals(value, ((SettingEntry) object).value);
	}

	@Override
	public int hashCode() {
		return Objects.hash(key, value);
	}
}
