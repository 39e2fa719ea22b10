/*
 * Parses note caller settings by a case-insensitive match against each constant's stored value,
 * with DEFAULT as the fallback.
 */
package app.settings;

/**
 * How the callers of notes are labelled (footnote-caller-type, crossref-caller-type): as the text
 * gives them, by one custom symbol, by a custom sequence, or by letters a, b, c...
 */
public enum NoteStyle {
	DEFAULT("default"), CUSTOM_SYMBOL("custom-symbol"), CUSTOM_SEQUENCE("custom-sequence"), ABC("abc");

	private final String value;

	NoteStyle(String value) {
		this.value = value;
	}

	/**
	 * The style of the setting value; the default style for a missing or unknown value.
	 */
	public static NoteStyle fromValue(String value) {
		for (NoteStyle style : values()) {
			if (style.value.equalsIgnoreCase(value)) {
				return style;
			}
		}
		// Also reached for null, because equalsIgnoreCase returns false for a null argument.
		return DEFAULT;
	}

	/**
	 * The caller symbol used when the settings give none: "*".
	 */
	public String getSymbol() {
		// Every style returns the same symbol, because the constant plays no part in the result.
		return "*";
	}
}
