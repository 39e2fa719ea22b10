/*
 * Maps the ASCII digits onto another numeral system's digits by their offset from its zero, and
 * leaves every other character as it is.
 */
package util;

/**
 * Writes numbers in a numeral system.
 */
public class TextFormatter {

	/**
	 * Replaces the digits 0-9 in the text by the digits of the numeral system.
	 */
	public static String format(String text, Alignment alignment) {
		if (text == null || alignment == null || alignment == Alignment.DEFAULT) {
			return text;
		}
		StringBuilder result = new StringBuilder(text.length());
		for (char c : text.toCharArray()) {
			result.append(c >= '0' && c <= '9' ? (char) (alignment.getZero() + (c - '0')) : c);
		}
		return result.toString();
	}
}
