/*
 * Static helpers for the text the app handles: file names and paths, numbers read leniently from
 * text, list splitting, version comparison, text direction, word boundaries, and verse and
 * reference tags. Most methods accept null and give an empty or default result; those that call
 * methods on their argument directly need a non-null one. The number readers build on toLong, so
 * toInt, parseInt, getRangeStart, getRangeEnd and compareVersions all read "12a" as 12 and give 0
 * for text without a leading number.
 */
package util;

import java.util.ArrayList;
import java.util.List;

/**
 * Null-safe string helpers shared by the app.
 */
public class StringUtils {

	public static boolean isEmpty(String s) {
		return s == null || s.isEmpty();
	}

	/**
	 * The text without leading and trailing white space; null gives null.
	 */
	public static String trim(String s) {
		return s != null ? s.trim() : null;
	}

	/**
	 * True when the key has more than one part ("book|chapter").
	 */
	public static boolean isCompoundKey(String key) {
		// A "|" anywhere in the key, even at its start or end, makes it compound.
		return key != null && key.indexOf('|') >= 0;
	}

	/**
	 * A byte count for people: "512 B", "1.5 KB", "2.3 MB".
	 */
	public static String formatSize(long bytes) {
		if (bytes < 1024) {
			return bytes + " B";
		}
		// The power of 1024 just below the value picks the unit letter: for 1536, log 1536 / log
		// 1024 = 1.06, so unit is 1, the letter is "K" and 1536 / 1024 gives "1.5 KB". Locale.US
		// keeps the decimal point a dot.
		int unit = (int) (Math.log(bytes) / Math.log(1024));
		return String.format(java.util.Locale.US, "%.1f %sB", bytes / Math.pow(1024, unit), "KMGTPE".charAt(unit - 1));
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

	/**
	 * True when the string is null or holds only white space.
	 */
	public static boolean isBlank(String s) {
		return !hasText(s);
	}

	/**
	 * The text after the last dot of the file name, without the dot; "" when there is none.
	 */
	public static String getExtension(String fileName) {
		if (fileName == null) {
			return "";
		}
		int dot = fileName.lastIndexOf('.');
		// The dot only counts when it comes after the last separator, so "v1.2/readme" has no
		// extension, ".hidden" gives "hidden" and "name." gives "".
		int separator = Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\'));
		return dot > separator ? fileName.substring(dot + 1) : "";
	}

	/**
	 * The file name without its last extension and dot; unchanged when it has none.
	 */
	public static String removeExtension(String fileName) {
		if (fileName == null) {
			return null;
		}
		int dot = fileName.lastIndexOf('.');
		int separator = Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\'));
		// Uses the same test as getExtension: "v1.2/readme" stays whole, and "a/b.tar.gz" loses
		// only ".gz".
		return dot > separator ? fileName.substring(0, dot) : fileName;
	}

	/**
	 * The text with the characters that file systems do not allow in a file name removed.
	 */
	public static String toFileName(String s) {
		// Removes backslash, slash, colon, asterisk, question mark, double quote, angle brackets,
		// pipe and control characters; the result is "" when nothing else is left.
		return s == null ? null : s.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "");
	}

	public static boolean isNotBlank(String s) {
		return !isBlank(s);
	}

	/**
	 * "true" or "false".
	 */
	public static String toText(boolean value) {
		return value ? "true" : "false";
	}

	/**
	 * The parts between the separators, empty parts included, so "a,,b" gives "a", "", "b"; null
	 * gives an empty list.
	 */
	public static List split(String s, char separator) {
		List result = new ArrayList();
		if (s != null) {
			int start = 0;
			int pos;
			// Unlike String.split, empty parts at the end are kept: "a," gives "a" and "", and ""
			// gives a single "".
			while ((pos = s.indexOf(separator, start)) != -1) {
				result.add(s.substring(start, pos));
				start = pos + 1;
			}
			result.add(s.substring(start));
		}
		return result;
	}

	/**
	 * The parts between the separators as split does, each trimmed when trim is true, so
	 * "a, b" gives "a", "b".
	 */
	public static List splitList(String s, char separator, boolean trim) {
		List result = split(s, separator);
		if (trim) {
			for (int i = 0; i < result.size(); i++) {
				result.set(i, ((String) result.get(i)).trim());
			}
		}
		return result;
	}

	/**
	 * The last segment of a path, after the last "/" or "\\"; null gives null.
	 */
	public static String getFileName(String path) {
		if (path == null) {
			return null;
		}
		int separator = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
		// With no separator the index is -1 and the whole path is returned; a path ending in a
		// separator gives "".
		return path.substring(separator + 1);
	}

	/**
	 * The file name that an address ends in, without the address's query.
	 */
	public static String fileNameOf(String url) {
		// Only the part before the first "?" is kept, so "a/b.mp3?x=1" gives "b.mp3"; a null
		// address throws NullPointerException.
		return getFileName(url.split("\\?")[0]);
	}

	/**
	 * The leading integer of the text (after white space, with an optional sign), or 0 when there
	 * is none; "12a" gives 12.
	 */
	public static int toInt(String s) {
		long value = toLong(s);
		// A value that does not fit in an int reads as 0 rather than wrapping, so "3000000000"
		// gives 0.
		return value == (int) value ? (int) value : 0;
	}

	/**
	 * The text repeated until it has at least the given length; "12" and 5 give "121212". Empty
	 * text is extended with zeros.
	 */
	public static String extendToLength(String s, int length) {
		StringBuilder sb = new StringBuilder(s);
		while (sb.length() < length) {
			// Appending "0" for empty text keeps the loop from running forever; a null text throws
			// NullPointerException.
			sb.append(s.isEmpty() ? "0" : s);
		}
		return sb.toString();
	}

	/**
	 * The last count characters of the text, or the whole text when it is shorter.
	 */
	public static String lastChars(String s, int count) {
		// "abcdef" with a count of 2 gives "ef".
		return s.length() > count ? s.substring(s.length() - count) : s;
	}

	/**
	 * The number with leading zeros up to the given width; 7 and 3 give "007".
	 */
	public static String padNumber(int number, int width) {
		StringBuilder sb = new StringBuilder(Integer.toString(number));
		// Zeros are only ever inserted in front, so a number already as wide as the width stays as
		// it is: 1234 with 3 gives "1234".
		while (sb.length() < width) {
			sb.insert(0, '0');
		}
		return sb.toString();
	}

	/**
	 * The first number of a range "a-b" (or of a single number).
	 */
	public static int getRangeStart(String range) {
		int pos = range != null ? range.indexOf('-') : -1;
		// Reads the text before the first "-": "3-5" gives 3, "7" gives 7, and "-5" gives 0
		// because the part before the dash is empty.
		return toInt(pos >= 0 ? range.substring(0, pos) : range);
	}

	/**
	 * The last number of a range "a-b"; for a single number, that number.
	 */
	public static int getRangeEnd(String range) {
		int pos = range != null ? range.indexOf('-') : -1;
		// Reads the text after the first "-": "3-5" gives 5, and "3-" gives 0.
		return toInt(pos >= 0 ? range.substring(pos + 1) : range);
	}

	/**
	 * True when the string holds a right-to-left letter (Hebrew, Arabic, Syriac...).
	 */
	public static boolean containsRightToLeft(String s) {
		if (s != null) {
			for (int i = 0; i < s.length(); i++) {
				// Both the R and the AL directions count, so Hebrew and Arabic letters are found;
				// digits and neutral characters never count.
				byte direction = Character.getDirectionality(s.charAt(i));
				if (direction == Character.DIRECTIONALITY_RIGHT_TO_LEFT
						|| direction == Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * "true"/"yes" give true and "false"/"no" give false, ignoring case; anything else, or a
	 * blank value, gives the default.
	 */
	public static boolean toBoolean(String s, boolean defaultValue) {
		if (s != null) {
			// The value is trimmed first, so " Yes " gives true.
			String value = s.trim();
			if (value.equalsIgnoreCase("true") || value.equalsIgnoreCase("yes")) {
				return true;
			}
			if (value.equalsIgnoreCase("false") || value.equalsIgnoreCase("no")) {
				return false;
			}
		}
		return defaultValue;
	}

	/**
	 * The part at the index when the string is split at white space, such as "16" for part 0 of
	 * "16 In the beginning"; "" when there is no such part.
	 */
	public static String getPart(String s, int index) {
		// Trimming first stops leading white space from making part 0 empty, so " 16 In" gives
		// "16" for part 0.
		String[] parts = s != null ? s.trim().split("\\s+") : new String[0];
		return index >= 0 && index < parts.length ? parts[index] : "";
	}

	/**
	 * True when the text ends with the suffix; false for a null text.
	 */
	public static boolean endsWith(String s, String suffix) {
		return s != null && s.endsWith(suffix);
	}

	/**
	 * The text without surrounding white space, in Unicode composed form (NFC); null stays null.
	 */
	public static String normalize(String s) {
		return s == null ? null : java.text.Normalizer.normalize(s.trim(), java.text.Normalizer.Form.NFC);
	}

	/**
	 * Compares two versions part by part as numbers, the parts being the groups of the pattern (an
	 * empty or unmatched part counts as 0): negative when a is lower, 0 when equal, positive when
	 * higher. "2.1" is higher than "2.0" and equal to "2.1.0".
	 */
	public static int compareVersions(String a, String b, java.util.regex.Pattern pattern) {
		// A null version is matched as "", so it compares like a version made of zeros.
		java.util.regex.Matcher ma = pattern.matcher(a != null ? a : "");
		java.util.regex.Matcher mb = pattern.matcher(b != null ? b : "");
		// lookingAt only needs the pattern to match at the start of the text, not all of it, so
		// "2.1-beta" still gives 2 and 1; a version that does not match at all counts as all
		// zeros.
		boolean foundA = ma.lookingAt();
		boolean foundB = mb.lookingAt();
		// Both matchers come from the same pattern, so their group counts are equal. With the
		// pattern "(\\d+)\\.(\\d+)(?:\\.(\\d+))?", "2.1" against "2.1.0" compares 2, 1, 0 with 2,
		// 1, 0 and gives 0, because the unmatched third group of "2.1" is null and toInt reads
		// null as 0.
		int groups = Math.max(ma.groupCount(), mb.groupCount());
		for (int i = 1; i <= groups; i++) {
			int partA = foundA && i <= ma.groupCount() ? toInt(ma.group(i)) : 0;
			int partB = foundB && i <= mb.groupCount() ? toInt(mb.group(i)) : 0;
			if (partA != partB) {
				return Integer.compare(partA, partB);
			}
		}
		return 0;
	}

	/**
	 * The text without a leading byte order mark.
	 */
	public static String stripBom(String s) {
		return s != null && s.startsWith("\uFEFF") ? s.substring(1) : s;
	}

	/**
	 * The lines of a text, without their line ends ("\n" or "\r\n").
	 */
	public static List splitLines(String text) {
		// The limit -1 keeps empty lines at the end, so "a\n" gives "a" and ""; a lone "\r" is not
		// treated as a line end, and a null text throws NullPointerException.
		return new ArrayList(java.util.Arrays.asList(text.split("\r?\n", -1)));
	}

	/**
	 * True when the text is made of digits only (no sign, no spaces); false for null or "".
	 */
	public static boolean isNumeric(String s) {
		// Without the UNICODE_CHARACTER_CLASS flag, \d matches only the ASCII digits 0-9, so
		// digits of other scripts give false.
		return s != null && s.matches("\\d+");
	}

	/**
	 * The leading integer of the text as a long (after white space, with an optional sign), or 0
	 * when there is none.
	 */
	public static long toLong(String s) {
		if (s == null) {
			return 0;
		}
		// Only a match at the start, after white space, counts, and a "+" is dropped before
		// parsing: "  -3x" gives -3, and a number too large for a long makes parseLong fail, which
		// gives 0.
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("^\\s*([-+]?\\d+)").matcher(s);
		if (m.find()) {
			try {
				return Long.parseLong(m.group(1).replace("+", ""));
			} catch (NumberFormatException e) {
				return 0;
			}
		}
		return 0;
	}

	/**
	 * The text with its first character in upper case; null and "" are returned as they are.
	 */
	public static String capitalize(String s) {
		if (s == null || s.isEmpty()) {
			return s;
		}
		// toUpperCase uses the default locale, which changes the result for some letters, such as
		// "i" in a Turkish locale.
		return s.substring(0, 1).toUpperCase() + s.substring(1);
	}

	/**
	 * The text for a log line: "" for null, otherwise the text as it is.
	 */
	public static String sanitize(String s) {
		return s != null ? s : "";
	}


	public static String trimToEmpty(String s) {
		return s == null ? "" : s.trim();
	}

	public static String nullToEmpty(String s) {
		return s == null ? "" : s;
	}

	/**
	 * The first whole number in the text, such as 2 in "q2"; 0 when it has none.
	 */
	public static int extractNumber(String s) {
		java.util.regex.Matcher matcher = java.util.regex.Pattern.compile("\\d+").matcher(nullToEmpty(s));
		// The first run of digits wins, so "a12b3" gives 12.
		return matcher.find() ? Integer.parseInt(matcher.group()) : 0;
	}

	public static int countChar(String s, char ch) {
		int count = 0;
		for (int i = 0; s != null && i < s.length(); i++) {
			if (s.charAt(i) == ch) {
				count++;
			}
		}
		return count;
	}

	/**
	 * The number with leading zeros up to the width, such as "007" for 7 and 3.
	 */
	public static String padZeros(int number, int width) {
		// The width includes a minus sign, so -7 with 3 gives "-07".
		return String.format(java.util.Locale.US, "%0" + width + "d", number);
	}

	/**
	 * True when the text is not empty and all of its characters are the character.
	 */
	public static boolean consistsOf(String s, char ch) {
		// "" gives false, even though it holds no other character.
		return isNotEmpty(s) && countChar(s, ch) == s.length();
	}

	public static boolean isInteger(String s) {
		// Only a leading "-" is allowed, so "+5" gives false.
		return s != null && s.matches("-?\\d+");
	}

	/**
	 * True for the characters that belong to a word besides letters and digits: joiners and
	 * combining marks.
	 */
	public static boolean isWordChar(char ch) {
		int type = Character.getType(ch);
		// U+200C and U+200D are the zero-width non-joiner and joiner; the other tests cover the
		// three kinds of combining marks (non-spacing, spacing and enclosing).
		return ch == '\u200c' || ch == '\u200d' || type == Character.NON_SPACING_MARK
				|| type == Character.COMBINING_SPACING_MARK || type == Character.ENCLOSING_MARK;
	}

	/**
	 * True when the character at idx is inside a word: a letter, digit or word char, a delims mark
	 * between two letters, or a numbers mark between two digits. idx must be a valid index.
	 */
	public static boolean isInnerPunctuation(String input, int idx, String delims, String numbers) {
		char ch = input.charAt(idx);
		if (Character.isLetterOrDigit(ch) || StringUtils.isWordChar(ch)) {
			return true;
		}
		// A character listed in both delims and numbers is only tested as a delims mark, because
		// of the else below, so it never counts as inner between two digits.
		if (delims.indexOf(ch) >= 0) {
			// See if we have a letter on each side
			if ((idx > 0) && (idx < input.length() - 1)) {
				char prev = input.charAt(idx - 1);
				char next = input.charAt(idx + 1);
				// Both neighbours must be letters: with "'" in delims, the "'" in "don't" is
				// inner, while at the first or last index of the text it never is.
				if (Character.isLetter(prev) && Character.isLetter(next)) {
					return true;
				}
			}
		}
		// This handles numbers separated by punctuation, as in a number or a reference
		else if (numbers.indexOf(ch) >= 0 && (idx > 0) && (idx < input.length() - 1)) {
			char prev = input.charAt(idx - 1);
			char next = input.charAt(idx + 1);
			// With ":" in numbers, the colon in "3:16" counts as inner, so the digits on both
			// sides are treated as one word.
			if (Character.isDigit(prev) && Character.isDigit(next)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * This can be used to normalize a string of punctuation chars into an inclusive string.
	 *
	 * @param punctuation The string of punctuation
	 * @return A normalized string of punctuation characters
	 */
	public static String normalizeText(String punctuation) {
		// Add the space string
		String phraseSeparators = punctuation.replace(" ", "");
		// Plain spaces are removed first, and only then does each literal backslash-s pair become
		// a space; in the other order the space just made would be removed again. So the text ".
		// ,\s" gives ".," followed by a space.
		phraseSeparators = phraseSeparators.replace("\\s", " ");
		return java.text.Normalizer.normalize(phraseSeparators, java.text.Normalizer.Form.NFC);
	}

	/**
	 * True when the first character with a strong direction is right to left (Hebrew, Arabic ...);
	 * false for null or text without one.
	 */
	public static boolean isRightToLeft(String s) {
		if (s != null) {
			for (int i = 0; i < s.length(); i++) {
				byte direction = Character.getDirectionality(s.charAt(i));
				if (direction == Character.DIRECTIONALITY_RIGHT_TO_LEFT
						|| direction == Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC) {
					return true;
				}
				// The first strong character decides: text whose first letter is Latin gives false
				// even when Hebrew follows, while digits and punctuation before it are skipped.
				if (direction == Character.DIRECTIONALITY_LEFT_TO_RIGHT) {
					return false;
				}
			}
		}
		return false;
	}

	/**
	 * The paragraphs of a text: its lines with text, trimmed; blank lines are left out.
	 */
	public static List<String> splitParagraphs(String text) {
		List<String> paragraphs = new ArrayList<>();
		// Without a limit, split drops empty lines at the end, and the blank test drops the rest,
		// so only lines with text remain.
		for (String line : text.split("\r?\n")) {
			if (!line.trim().isEmpty()) {
				paragraphs.add(line.trim());
			}
		}
		return paragraphs;
	}

	/**
	 * The first count characters of s (all of s when it is shorter).
	 */
	public static String left(String s, int count) {
		// The clamp makes a negative count give "" and a count past the end give all of s.
		return s.substring(0, Math.max(0, Math.min(count, s.length())));
	}

	/**
	 * A duration in ms as minutes and seconds, 83000 gives "1:23".
	 */
	public static String formatDuration(int ms) {
		int seconds = Math.max(ms, 0) / 1000;
		// Minutes are not wrapped into hours, so 3723000 ms gives "62:03"; a negative time shows
		// as "0:00".
		return (seconds / 60) + ":" + (seconds % 60 < 10 ? "0" : "") + (seconds % 60);
	}

	public static int parseInt(String s) {
		return toInt(s);
	}

	/**
	 * A marker name without its level number: "s" for "s1", "is" for "is2".
	 */
	public static String getTag(String key) {
		// Only trailing digits are removed, so "q12" gives "q", and a key made only of digits
		// gives "".
		return key.replaceAll("\\d+$", "");
	}

	/**
	 * The first length characters of s.
	 */
	public static String truncate(String s, int length) {
		// length must not be more than the length of s, or substring throws.
		return s.substring(0, length);
	}

	/**
	 * True for the key of a verse or of a phrase of a verse in a text block: "3", "3a".
	 */
	public static boolean isVerseTag(String tag) {
		// The letters after the digits must be lower-case ASCII, so "3A" and "a3" give false.
		return tag.matches("\\d+[a-z]*");
	}

	/**
	 * The verse number a tag starts with: "3" for "3a".
	 */
	public static String getVerseNumber(String tag) {
		// Keeps only the leading digits; "a3" gives "" because no digit starts it.
		return tag.replaceAll("^(\\d*).*$", "$1");
	}

	/**
	 * True for a reference as the app writes it in links: "R-" and what it refers to.
	 */
	public static boolean isReference(String s) {
		return s != null && s.startsWith("R-");
	}

	/**
	 * What a reference refers to, without its "R-"; other text is given back as it is.
	 */
	public static String stripReference(String s) {
		// "R-x" gives "x"; text that does not start with "R-", null included, is returned
		// unchanged.
		return isReference(s) ? s.substring(2) : s;
	}
}
