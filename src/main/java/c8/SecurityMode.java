/*
 * Maps security mode text to one of five access modes; ANY_DEVICE is the mode SecurityScope starts
 * with.
 */
package c8;

/**
 * The access mode of the app (security mode): who may open it and how access is checked.
 */
public enum SecurityMode {
	ANY_DEVICE("any-device"),
	CALCULATOR("calculator"),
	CODE_REQUIRED("code-required"),
	REGISTER("register"),
	RESTRICTED_DEVICES("restricted-devices");

	private final String value;

	SecurityMode(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	/**
	 * The constant whose value matches, ignoring case; null for a missing or unknown value.
	 */
	public static SecurityMode fromValue(String value) {
		// The match ignores case, so "Code-Required" gives CODE_REQUIRED; null or unknown text
		// gives null.
		for (SecurityMode item : values()) {
			if (item.value.equalsIgnoreCase(value)) {
				return item;
			}
		}
		return null;
	}
}
