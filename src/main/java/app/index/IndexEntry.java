/*
 * Keeps one named colour's values as a list of IndexValue items, one per theme code, scanned in
 * order on every lookup. setValue updates the first item whose theme matches or else appends one,
 * and copyFrom merges another entry through setValue.
 */
package app.index;

import java.util.ArrayList;
import java.util.List;

import d8.IndexValue;

/**
 * A named colour (color) and its value in each theme.
 */
public class IndexEntry {

	private final String name;
	/**
	 * getValues hands this list out as is, so items added through it skip the one-value-per-theme
	 * check that setValue makes.
	 */
	private final List<IndexValue> values = new ArrayList<>();

	public IndexEntry(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public List<IndexValue> getValues() {
		return values;
	}

	/**
	 * The value in the given theme; "" when there is none.
	 */
	public String getFieldValue(IndexField field) {
		for (IndexValue value : values) {
			// Matches on the field's code, so IndexField.NAME finds the value stored under the
			// theme "Normal".
			if (value.getTheme().equals(field.getCode())) {
				return value.getValue();
			}
		}
		// An empty string rather than null, unlike IndexSet.lookup, so callers can use the result
		// without a null check.
		return "";
	}

	/**
	 * Sets the value in the given theme.
	 */
	public void setValue(String theme, String value) {
		for (IndexValue item : values) {
			if (item.getTheme().equals(theme)) {
				// The first match is changed in place and the method stops, so the theme does not
				// get a second item.
				item.setValue(value);
				return;
			}
		}
		values.add(new IndexValue(theme, value));
	}

	/**
	 * Takes the values of every theme of other.
	 */
	public void copyFrom(IndexEntry other) {
		for (IndexValue value : other.getValues()) {
			// Goes through setValue, so themes both entries share are overwritten and new ones are
			// appended. Themes that only this entry has are kept.
			setValue(value.getTheme(), value.getValue());
		}
	}
}
