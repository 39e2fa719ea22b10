/*
 * Maps image resizing text to a constant; custom-resizing is its one value.
 */
package c8;

/**
 * How an image is resized to fit (image resizing).
 */
public enum ResizeMode {
	CUSTOM_RESIZING("custom-resizing");

	private final String value;

	ResizeMode(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	/**
	 * The constant whose value matches, ignoring case; null for a missing or unknown value.
	 */
	public static ResizeMode fromValue(String value) {
		// The match ignores case, so Custom-Resizing still gives CUSTOM_RESIZING; null gives null.
		for (ResizeMode item : values()) {
			if (item.value.equalsIgnoreCase(value)) {
				return item;
			}
		}
		return null;
	}
}
