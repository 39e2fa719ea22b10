/*
 * Maps the two text directions to their values "ltr" and "rtl" and back.
 */
package core;

/**
 * The direction of a text.
 */
public enum TextDirection {
	LEFT_TO_RIGHT("ltr"),
	RIGHT_TO_LEFT("rtl");

	private final String value;

	TextDirection(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	/**
	 * The direction whose value ("ltr", "rtl") matches, ignoring case; null for a missing or
	 * unknown value.
	 */
	public static TextDirection fromValue(String value) {
		for (TextDirection direction : values()) {
			// equalsIgnoreCase returns false for null, so a null value ends in the null return;
			// "RTL" gives RIGHT_TO_LEFT.
			if (direction.value.equalsIgnoreCase(value)) {
				return direction;
			}
		}
		return null;
	}
}
