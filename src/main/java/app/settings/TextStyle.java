/*
 * Parses a verse number style from text: trim, turn dashes into underscores, then match constant
 * names ignoring case.
 */
package app.settings;

/**
 * How verse numbers are drawn.
 */
public enum TextStyle {
	DEFAULT,
	END_OF_AYAH;

	/**
	 * The style whose name matches the value, with "-" for "_" and ignoring case ("end-of-ayah" gives
	 * END_OF_AYAH); null for a missing or unknown value.
	 */
	public static TextStyle parse(String value) {
		if (value != null) {
			// Without turning dashes into underscores, "end-of-ayah" could never match
			// END_OF_AYAH, because constant names use underscores.
			String key = value.trim().replace('-', '_');
			for (TextStyle item : values()) {
				if (item.name().equalsIgnoreCase(key)) {
					return item;
				}
			}
		}
		return null;
	}
}
