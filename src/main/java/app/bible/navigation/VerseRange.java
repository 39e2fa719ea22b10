/*
 * Parses once in the constructor into fixed start and end verses, with 0 and 0 for null or
 * unmatched text; the tests afterwards compare only those numbers.
 */
package app.bible.navigation;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A verse or a range of verses of one chapter, read from text such as "3", "3-5" or "3a-5b"
 * (letters after a number mark parts of a verse and are ignored).
 */
public class VerseRange {

	/**
	 * Matches the whole text: digits with an optional lower-case letter, then optionally a hyphen,
	 * non-breaking hyphen or en dash and a second number; "3A" and "3,5" fail.
	 */
	private static final Pattern RANGE = Pattern.compile("\\s*(\\d+)[a-z]?\\s*(?:[-\u2011\u2013]\\s*(\\d+)[a-z]?)?\\s*");

	private final int start;
	private final int end;

	public VerseRange(String text) {
		Matcher matcher = text != null ? RANGE.matcher(text) : null;
		if (matcher != null && matcher.matches()) {
			// Digits too long for an int make parseInt throw NumberFormatException.
			start = Integer.parseInt(matcher.group(1));
			// A single verse ends where it starts ("7" gives 7 to 7); "5-3" is kept as start 5,
			// end 3, not reordered.
			end = matcher.group(2) != null ? Integer.parseInt(matcher.group(2)) : start;
		} else {
			start = 0;
			end = 0;
		}
	}

	/**
	 * True when the text is a verse or a verse range.
	 */
	public static boolean isRangeText(String text) {
		return text != null && RANGE.matcher(text).matches();
	}

	public int getStart() {
		return start;
	}

	public int getEnd() {
		return end;
	}

	/**
	 * True when every verse of the other range is in this one.
	 */
	public boolean covers(VerseRange other) {
		return other != null && start <= other.start && other.end <= end;
	}

	/**
	 * True when every verse of this range is in the other one.
	 */
	public boolean isWithin(VerseRange other) {
		return other != null && other.covers(this);
	}

	/**
	 * True when the verses of the text ("3" or "3-5") share a verse with this range.
	 */
	public boolean isRange(String text) {
		VerseRange other = new VerseRange(text);
		// Overlap test: against 3-5, "4-6" passes (4 <= 5 and 3 <= 6) while "6" fails; unparsable
		// text has start 0 and always fails.
		return other.start > 0 && other.start <= end && start <= other.end;
	}

	public int getStartVerse() {
		return start;
	}

	/**
	 * True when the range has an end verse, as every parsed verse or range has.
	 */
	public boolean hasEnd() {
		return end > 0;
	}

	public int getEndVerse() {
		return end;
	}
}
