/*
 * Each constant pairs the style value it is parsed from with the code point of its digit zero;
 * TextFormatter adds a digit's value to that zero, which relies on the system's ten digits
 * following zero one after another.
 */
package util;

/**
 * The numeral system that numbers are shown in (the "numeral-system" style); DEFAULT keeps the
 * digits 0-9. Each other system has the code point of its digit zero.
 */
public enum Alignment {

	DEFAULT("default", '0'),
	ARABIC("arabic", '\u0660'),
	PERSIAN("persian", '\u06F0'),
	DEVANAGARI("devanagari", '\u0966'),
	BENGALI("bengali", '\u09E6'),
	THAI("thai", '\u0E50'),
	MYANMAR("myanmar", '\u1040'),
	KHMER("khmer", '\u17E0');

	private final String value;
	private final char zero;

	Alignment(String value, char zero) {
		this.value = value;
		this.zero = zero;
	}

	public char getZero() {
		return zero;
	}

	/**
	 * Case-insensitive; an unknown or null name gives DEFAULT.
	 */
	public static Alignment parse(String s) {
		for (Alignment alignment : values()) {
			// equalsIgnoreCase gives false for null, so a null name falls through the loop to
			// DEFAULT, just as an unknown name does.
			if (alignment.value.equalsIgnoreCase(s)) {
				return alignment;
			}
		}
		return DEFAULT;
	}
}
