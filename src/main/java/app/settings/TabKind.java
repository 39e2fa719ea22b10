/*
 * Parses how a tab is drawn: the text is trimmed, dashes become underscores, and constant names
 * are matched ignoring case.
 */
package app.settings;

/**
 * How a tab is drawn: with its image or with its label.
 */
public enum TabKind {
	IMAGE,
	TEXT;

	/**
	 * The kind whose name matches the value, with "-" for "_" and ignoring case ("image" gives IMAGE);
	 * null for a missing or unknown value.
	 */
	public static TabKind parse(String value) {
		if (value != null) {
			// Example: " Image " trims to "Image", which matches IMAGE.
			String key = value.trim().replace('-', '_');
			for (TabKind item : values()) {
				if (item.name().equalsIgnoreCase(key)) {
					return item;
				}
			}
		}
		return null;
	}
}
