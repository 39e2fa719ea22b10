package speech;

import app.bible.navigation.ChapterRequest;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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
		put(from, to);
	}

	/**
	 * Applies the mappings in one pass: each reference is mapped where it stands whole, not as part
	 * of a longer number, and a mapped reference is not mapped again.
	 */
	public String toDefault(String text) {
		return map(text, this);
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
		Map<String, String> backwards = new LinkedHashMap<>();
		for (Map.Entry<String, String> entry : entrySet()) {
			backwards.put(entry.getValue(), entry.getKey());
		}
		return withVerses(reference, map(reference.getChapter() + ":" + reference.getVerses(), backwards));
	}

	private static String map(String text, Map<String, String> mappings) {
		if (mappings.isEmpty()) {
			return text;
		}
		StringBuilder references = new StringBuilder();
		for (String from : mappings.keySet()) {
			references.append(references.length() > 0 ? "|" : "").append(Pattern.quote(from));
		}
		Matcher matcher = Pattern.compile("(?<!\\d)(?:" + references + ")(?!\\d)").matcher(text);
		StringBuffer result = new StringBuffer();
		while (matcher.find()) {
			matcher.appendReplacement(result, Matcher.quoteReplacement(mappings.get(matcher.group())));
		}
		matcher.appendTail(result);
		return result.toString();
	}

	// The request for the "chapter:verses" text in the book of the reference.
	private ChapterRequest withVerses(ChapterRequest reference, String text) {
		int colon = text.indexOf(':');
		String chapter = colon > 0 ? text.substring(0, colon) : text;
		String verses = colon > 0 ? text.substring(colon + 1) : "";
		return new ChapterRequest(reference.getBookId(), chapter.matches("\\d+") ? Integer.parseInt(chapter) : 0, verses);
	}
}
