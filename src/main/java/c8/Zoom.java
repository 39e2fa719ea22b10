/*
 * Maps image zoom text to a constant through each constant's value string.
 */
package c8;

/**
 * How an image is zoomed to fill its place (image zoom).
 */
public enum Zoom {
	;

	private final String value;

	Zoom(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	/**
	 * The constant whose value matches, ignoring case; null for a missing or unknown value.
	 */
	public static Zoom fromValue(String value) {
		// The match ignores case; null or unknown text gives null.
		for (Zoom item : values()) {
			if (item.value.equalsIgnoreCase(value)) {
				return item;
			}
		}
		return null;
	}
}
