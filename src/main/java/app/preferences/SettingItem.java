package app.preferences;

/**
 * One item of the settings screen. Category, title, summary and entries hold translation ids; the
 * entry values are the stored values, parallel to the entries.
 */
public class SettingItem {

	private final SettingType type;
	private String category = "";
	private String title = "";
	private String summary = "";
	private String key = "";
	private String defaultValue = "";
	private boolean defaultChecked = false;
	private String[] entries = new String[0];
	private String[] entryValues = new String[0];

	public SettingItem(SettingType type) {
		this.type = type;
	}

	public SettingType getType() {
		return type;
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
}
