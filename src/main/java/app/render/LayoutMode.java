/*
 * Names three layouts and turns a text value into one of them.
 */
package app.render;

/**
 * How the books of a collection are laid out: one pane, two linked panes, or verse by verse.
 */
public enum LayoutMode {
	SINGLE_PANE,
	TWO_PANE,
	VERSE_BY_VERSE;

	/**
	 * The mode whose name matches the value, with "-" for "_" and ignoring case ("two-pane" gives
	 * TWO_PANE); null for a missing or unknown value.
	 */
	public static LayoutMode parse(String value) {
		if (value != null) {
			// Only surrounding spaces are trimmed: " verse-by-verse " gives VERSE_BY_VERSE, but
			// "twopane" gives null.
			String key = value.trim().replace('-', '_');
			for (LayoutMode mode : values()) {
				if (mode.name().equalsIgnoreCase(key)) {
					return mode;
				}
			}
		}
		return null;
	}
}
