/*
 * Maps the play button styles to their names and back; getName and getValue return the same text.
 */
package core;

/**
 * Look of the audio play button.
 */
public enum PlayButtonStyle {
	ARROW("arrow");

	private final String value;

	PlayButtonStyle(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	public String getName() {
		return value;
	}

	/**
	 * The style with this name; ARROW for an unknown one.
	 */
	public static PlayButtonStyle fromName(String name) {
		for (PlayButtonStyle style : values()) {
			// Case-sensitive, and a null name matches nothing, so both fall back to ARROW.
			if (style.value.equals(name)) {
				return style;
			}
		}
		return ARROW;
	}
}
