/*
 * Maps setting strings to display modes by a case-insensitive match against each constant's stored
 * value.
 */
package app.settings;

/**
 * How images (or videos) in the text are displayed: normally or hidden. The value is the one
 * stored by the "display-images-in-bible-text" and "display-videos-in-bible-text" settings.
 */
public enum ImageMode {
	NORMAL("normal"),
	HIDDEN("hidden");

	private final String value;

	ImageMode(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	/**
	 * The mode of the setting value; NORMAL for a missing or unknown value.
	 */
	public static ImageMode fromValue(String value) {
		for (ImageMode mode : values()) {
			if (mode.value.equalsIgnoreCase(value)) {
				return mode;
			}
		}
		// A null value also ends here, because equalsIgnoreCase returns false for a null argument.
		return NORMAL;
	}
}
