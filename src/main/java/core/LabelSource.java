package core;

import java.util.LinkedHashMap;

/**
 * Texts keyed by language, in the order they were added; DEFAULT_KEY holds the text given without a
 * language.
 */
public class LabelSource extends LinkedHashMap<String, String> {

	public static final String DEFAULT_KEY = "default";
	public static final String DEFAULT_LABEL = DEFAULT_KEY;

	/**
	 * A second text for the same key is appended to the first, separated by a space.
	 */
	public void add(String key, String text) {
		String current = get(key);
		put(key, current == null ? text : current + " " + text);
	}

	public String getString(String key) {
		return get(key);
	}

	/**
	 * The first text added, whatever its key; null when there is none.
	 */
	public String getFallbackString() {
		return isEmpty() ? null : values().iterator().next();
	}
}
