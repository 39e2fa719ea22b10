/*
 * Maps a rule's type text to a constant. parse turns every miss, including null, into NONE, so its
 * callers never get null.
 */
package j8;

/**
 * The font style of a style rule (style type).
 */
public enum FontStyle {
	NONE(""),
	CHARACTER_STYLE("character"),
	PARAGRAPH_STYLE("paragraph");

	private final String value;

	FontStyle(String value) {
		this.value = value;
	}

	/**
	 * The constant whose value matches, ignoring case; null for a missing or unknown value.
	 */
	public static FontStyle fromValue(String value) {
		for (FontStyle item : values()) {
			// A null argument never matches, because equalsIgnoreCase returns false for null, so
			// the loop falls through.
			if (item.value.equalsIgnoreCase(value)) {
				return item;
			}
		}
		return null;
	}

	/**
	 * The constant whose value matches, ignoring case; NONE for a missing or unknown value (a marker
	 * or rule with no known type).
	 */
	public static FontStyle parse(String value) {
		FontStyle style = fromValue(value);
		return style != null ? style : NONE;
	}
}
