/*
 * Maps analytics-provider type text to a constant; fcbh-digest is its one value.
 */
package c8;

/**
 * The kind of an analytics provider (analytics-provider type).
 */
public enum ProviderKind {
	FCBH_DIGEST("fcbh-digest");

	private final String value;

	ProviderKind(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	/**
	 * The constant whose value matches, ignoring case; null for a missing or unknown value.
	 */
	public static ProviderKind fromValue(String value) {
		// The match ignores case, so FCBH-Digest also gives FCBH_DIGEST; null input gives null.
		for (ProviderKind item : values()) {
			if (item.value.equalsIgnoreCase(value)) {
				return item;
			}
		}
		return null;
	}
}
