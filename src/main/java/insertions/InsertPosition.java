/*
 * Maps the four placement names to constants, matching the text case-insensitively by a linear
 * scan over values().
 */
package insertions;

/**
 * Where an inserted item is placed relative to its reference (placement pos).
 */
public enum InsertPosition {
	AFTER("after"),
	BEFORE("before"),
	BOTTOM("bottom"),
	TOP("top");

	private final String value;

	InsertPosition(String value) {
		this.value = value;
	}

	/**
	 * The constant whose value matches, ignoring case; null for a missing or unknown value.
	 */
	public static InsertPosition fromValue(String value) {
		for (InsertPosition item : values()) {
			// Case is ignored, so "Before" and "BEFORE" both give BEFORE.
			if (item.value.equalsIgnoreCase(value)) {
				return item;
			}
		}
		return null;
	}
}
