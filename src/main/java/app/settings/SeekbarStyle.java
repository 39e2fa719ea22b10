/*
 * Maps seek bar setting strings to styles by an exact, case-sensitive match against each stored
 * value.
 */
package app.settings;

/**
 * When the audio seek bar is shown: only when the audio has no timing information, or always.
 */
public enum SeekbarStyle {
	SHOW_IF_NO_TIMING_INFO("show-if-no-timing-info"),
	SHOW_ALWAYS("show-always");

	private final String value;

	SeekbarStyle(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	/**
	 * The style with the given value; null when none matches.
	 */
	public static SeekbarStyle fromString(String value) {
		for (SeekbarStyle style : values()) {
			if (style.value.equals(value)) {
				return style;
			}
		}
		// There is no default style, so callers must handle null, which null input and differently
		// cased input also give.
		return null;
	}
}
