/*
 * Holds one settings-screen entry as defined, plus its current value. The stored value and checked
 * state start as null and fall back to the defaults through getValue and isChecked, so a setting
 * never read from storage still shows its default. For list items, the parallel entries and
 * entryValues arrays map the chosen stored value back to its translation id.
 */
package app.preferences;

/**
 * One item of the settings screen. Category, title, summary and entries hold translation ids; the
 * entry values are the stored values, parallel to the entries.
 */
public class SettingItem {

	/**
	 * Fixed at construction; it decides whether the value fields or the checked fields apply.
	 */
	private final SettingType type;
	private String category = "";
	private String title = "";
	private String summary = "";
	private String key = "";
	private String defaultValue = "";
	private boolean defaultChecked = false;
	private String[] entries = new String[0];
	private String[] entryValues = new String[0];
	/**
	 * Null until a value is set; getValue then gives defaultValue.
	 */
	private String value = null;
	/**
	 * Boxed so that null can mean not set; isChecked then gives defaultChecked.
	 */
	private Boolean checked = null;

	public SettingItem(SettingType type) {
		this.type = type;
	}

	public SettingType getType() {
		return type;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
	}

	public void setDefaultChecked(boolean defaultChecked) {
		this.defaultChecked = defaultChecked;
	}

	public void setEntries(String[] entries) {
		this.entries = entries;
	}

	public void setEntryValues(String[] entryValues) {
		this.entryValues = entryValues;
	}

	public String getTitle() {
		return title;
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	public String[] getEntries() {
		return entries;
	}

	public String[] getEntryValues() {
		return entryValues;
	}

	public boolean isDefaultChecked() {
		return defaultChecked;
	}

	/**
	 * The chosen value of a list or time item: the one last read from the stored preferences, else
	 * the default.
	 */
	public String getValue() {
		return value != null ? value : defaultValue;
	}

	public void setValue(String value) {
		this.value = value;
	}

	/**
	 * The state of a checkbox item: the one last set, else the default.
	 */
	public boolean isChecked() {
		return checked != null ? checked : defaultChecked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}

	/**
	 * The translation id of the entry whose value is the chosen value; the value itself when no
	 * entry has it (a value stored by an older version, for example).
	 */
	public String getValueKey() {
		String current = getValue();
		// Stops at the shorter array, so a value with no matching entry is never looked up.
		// Example: entries {"a","b"}, values {"1","2"}: value "2" gives "b", value "3" gives "3".
		for (int i = 0; i < entryValues.length && i < entries.length; i++) {
			// When values repeat, the first match wins.
			if (entryValues[i].equals(current)) {
				return entries[i];
			}
		}
		return current;
	}

	/**
	 * The text of a time item: the chosen time as stored ("HH:mm").
	 */
	public String getTimeText() {
		return getValue();
	}

	/**
	 * Whether a checkbox item has a label shown under its title (its summary).
	 */
	public boolean hasCheckedLabel() {
		// summary starts as "", so an item with no summary has no label; null is checked as well
		// because setSummary accepts it.
		return summary != null && !summary.isEmpty();
	}

	/**
	 * The translation id of the label shown under a checkbox item's title.
	 */
	public String getCheckedLabelKey() {
		return summary;
	}
}
