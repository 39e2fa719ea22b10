package util;

/**
 * Null-safe string helpers shared by the app.
 */
public class StringUtils {

	public static boolean isEmpty(String s) {
		return s == null || s.isEmpty();
	}

	public static boolean isNotEmpty(String s) {
		return !isEmpty(s);
	}

	/**
	 * True when the string holds a character other than white space.
	 */
	public static boolean hasText(String s) {
		return s != null && !s.trim().isEmpty();
	}
}
