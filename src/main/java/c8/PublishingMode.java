/*
 * Maps publishing mode text to a constant through each constant's value string.
 */
package c8;

/**
 * How the app is published (publishing mode).
 */
public enum PublishingMode {
	;

	private final String value;

	PublishingMode(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	/**
	 * The constant whose value matches, ignoring case; null for a missing or unknown value.
	 */
	public static PublishingMode fromValue(String value) {
		// The match ignores case, and null or unknown text gives null rather than an exception.
		for (PublishingMode item : values()) {
			if (item.value.equalsIgnoreCase(value)) {
				return item;
			}
		}
		return null;
	}
}
