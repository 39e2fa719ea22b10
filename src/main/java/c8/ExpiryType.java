/*
 * Maps expiry type text to a constant, and back again, through each constant's value string.
 */
package c8;

/**
 * How the app's expiry is given (expiry type).
 */
public enum ExpiryType {
	;

	private final String value;

	ExpiryType(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	/**
	 * The constant whose value matches, ignoring case; null for a missing or unknown value.
	 */
	public static ExpiryType fromValue(String value) {
		// equalsIgnoreCase returns false for a null argument, so null input matches nothing and
		// falls through to null.
		for (ExpiryType item : values()) {
			if (item.value.equalsIgnoreCase(value)) {
				return item;
			}
		}
		return null;
	}
}
