/*
 * Maps ipa-app-type text to a constant through each constant's stored value.
 */
package c8;

/**
 * The iOS app type of the build (ipa-app-type text).
 */
public enum InfoMode {
	;

	private final String value;

	InfoMode(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	/**
	 * The constant whose value matches, ignoring case; null for a missing or unknown value.
	 */
	public static InfoMode fromValue(String value) {
		// A null argument matches no constant, because equalsIgnoreCase(null) is false, and so
		// ends at null.
		for (InfoMode item : values()) {
			if (item.value.equalsIgnoreCase(value)) {
				return item;
			}
		}
		return null;
	}
}
