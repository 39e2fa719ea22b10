package speech;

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
		put(from, to);
	}

	/**
	 * Applies every mapping, in the order they were added.
	 */
	public String toDefault(String text) {
		String result = text;
		for (java.util.Map.Entry<String, String> entry : entrySet()) {
			result = result.replace(entry.getKey(), entry.getValue());
		}
		return result;
	}
}
