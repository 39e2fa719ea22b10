/*
 * One known collection role, parsed from text by a case-insensitive value match, with MAIN as the
 * fallback for anything else.
 */
package app.settings;

/**
 * The role of a collection in a layout (layout-collection type).
 */
public enum SectionType {
	MAIN("main");

	private final String value;

	SectionType(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	/**
	 * The type with this value, ignoring case; MAIN for an unknown value.
	 */
	public static SectionType parse(String value) {
		for (SectionType type : values()) {
			if (type.value.equalsIgnoreCase(value)) {
				return type;
			}
		}
		// Null also ends here, because equalsIgnoreCase returns false for a null argument.
		return MAIN;
	}
}
