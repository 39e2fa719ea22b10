/*
 * Parses a group's choice mode from text. It trims the text and turns dashes into underscores,
 * then matches constant names ignoring case.
 */
package app.settings;

/**
 * Whether a group offers one choice or several.
 */
public enum PaneMode {
	SINGLE,
	MULTIPLE;

	/**
	 * The mode whose name matches the value, with "-" for "_" and ignoring case ("multiple" gives
	 * MULTIPLE); null for a missing or unknown value.
	 */
	public static PaneMode parse(String value) {
		// Null returns null instead of throwing.
		if (value != null) {
			String key = value.trim().replace('-', '_');
			for (PaneMode item : values()) {
				if (item.name().equalsIgnoreCase(key)) {
					return item;
				}
			}
		}
		return null;
	}
}
