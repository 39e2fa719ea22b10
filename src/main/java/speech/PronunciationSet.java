/*
 * Keeps a book's verse mappings in insertion order and converts references between the book's
 * scheme and the default one. The conversion is plain text replacement on a "chapter:verses"
 * string: toDefault replaces each key with its value, and fromDefault replaces each value with its
 * key. withVerses then parses the result back into a ChapterRequest for the same book.
 */
package speech;

import app.bible.navigation.ChapterRequest;

import java.util.LinkedHashMap;

/**
 * The verse mappings of one book (verse-mapping from to): each mapping takes a reference of the
 * book's own verse scheme to the default scheme.
 */
public class PronunciationSet extends LinkedHashMap<String, String> {

	private final String bookId;

	public PronunciationSet(String bookId) {
		this.bookId = bookId;
	}

	public void addMapping(String from, String to) {
		// A repeated from text replaces the earlier mapping but keeps that mapping's original
		// position in the order.
		put(from, to);
	}

	/**
	 * Applies every mapping, in the order they were added.
	 */
	public String toDefault(String text) {
		String result = text;
		for (java.util.Map.Entry<String, String> entry : entrySet()) {
			// Replacements chain, so each mapping sees the output of the earlier ones. With "1:1"
			// to "1:2" followed by "1:2" to "1:3", the text "1:1" ends as "1:3".
			result = result.replace(entry.getKey(), entry.getValue());
		}
		return result;
	}

	/**
	 * The reference in the default scheme.
	 */
	public ChapterRequest toDefault(ChapterRequest reference) {
		return withVerses(reference, toDefault(reference.getChapter() + ":" + reference.getVerses()));
	}

	/**
	 * The reference of the default scheme in the book's own scheme: every mapping applied backwards.
	 */
	public ChapterRequest fromDefault(ChapterRequest reference) {
		String result = reference.getChapter() + ":" + reference.getVerses();
		for (java.util.Map.Entry<String, String> entry : entrySet()) {
			// Applied in the same order as toDefault, not in reverse.
			result = result.replace(entry.getValue(), entry.getKey());
		}
		return withVerses(reference, result);
	}

	// The request for the "chapter:verses" text in the book of the reference.
	private ChapterRequest withVerses(ChapterRequest reference, String text) {
		int colon = text.indexOf(':');
		// Text with no colon, or with a colon at index 0, is all chapter with empty verses; a
		// chapter that is not all digits becomes 0, so "x:5" gives chapter 0 and verses "5".
		String chapter = colon > 0 ? text.substring(0, colon) : text;
		String verses = colon > 0 ? text.substring(colon + 1) : "";
		return new ChapterRequest(reference.getBookId(), chapter.matches("\\d+") ? Integer.parseInt(chapter) : 0, verses);
	}
}
