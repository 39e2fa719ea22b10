/*
 * Maps the play button sizes to their text values and back.
 */
package core;

/**
 * Size of the audio play button.
 */
public enum PlayButtonSize {
	NORMAL("normal"),
	LARGE("large");

	private final String value;

	PlayButtonSize(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	/**
	 * The size with this value; NORMAL for an unknown one.
	 */
	public static PlayButtonSize fromValue(String value) {
		for (PlayButtonSize size : values()) {
			// Case-sensitive: "Large" or a null value both end in NORMAL.
			if (size.value.equals(value)) {
				return size;
			}
		}
		return NORMAL;
	}
}
