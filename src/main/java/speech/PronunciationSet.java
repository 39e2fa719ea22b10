package speech;

import java.util.LinkedHashMap;

/**
 * Text replacements for speaking the text of one book: each mapping replaces a text by its
 * pronunciation.
 */
public class PronunciationSet extends LinkedHashMap<String, String> {

	private final String bookId;

	public PronunciationSet(String bookId) {
		this.bookId = bookId;
	}

	public String getBookId() {
		return bookId;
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
