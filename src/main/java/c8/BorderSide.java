/*
 * Names the page edges a border image can be drawn on by their text value, and finds one from that
 * text, ignoring case.
 */
package c8;

/**
 * The edge of the page a border image is drawn on (border-image pos).
 */
public enum BorderSide {
	;

	private final String value;

	BorderSide(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	/**
	 * The constant whose value matches, ignoring case; null for a missing or unknown value.
	 */
	public static BorderSide fromValue(String value) {
		for (BorderSide item : values()) {
			if (item.value.equalsIgnoreCase(value)) {
				return item;
			}
		}
		return null;
	}
}
