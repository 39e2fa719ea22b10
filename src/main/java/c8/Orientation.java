/*
 * Maps border-image orient text to a constant through each constant's value string.
 */
package c8;

/**
 * How a border image is laid along its edge (border-image orient).
 */
public enum Orientation {
	;

	private final String value;

	Orientation(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	/**
	 * The constant whose value matches, ignoring case; null for a missing or unknown value.
	 */
	public static Orientation fromValue(String value) {
		// The match ignores case, and null or unknown text gives null rather than an exception.
		for (Orientation item : values()) {
			if (item.value.equalsIgnoreCase(value)) {
				return item;
			}
		}
		return null;
	}
}
