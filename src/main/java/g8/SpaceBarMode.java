/*
 * Maps the space bar modes to their values and back.
 */
package g8;

/**
 * What the space bar of a keyboard shows (space-bar type).
 */
public enum SpaceBarMode {
	;

	private final String value;

	SpaceBarMode(String value) {
		this.value = value;
	}

	/**
	 * The constant whose value matches, ignoring case; null for a missing or unknown value.
	 */
	public static SpaceBarMode fromValue(String value) {
		for (SpaceBarMode item : values()) {
			// equalsIgnoreCase(null) is false, so a missing value falls through to the null return
			// rather than throwing.
			if (item.value.equalsIgnoreCase(value)) {
				return item;
			}
		}
		return null;
	}
}
