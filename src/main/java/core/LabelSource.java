/*
 * Maps languages to texts in insertion order and resolves a text through a fallback chain: the
 * wanted language, then DEFAULT_KEY, then the first text added. add joins repeated texts for one
 * key into one text.
 */
package core;

import java.util.LinkedHashMap;

import app.common.NamedItem;

/**
 * Texts keyed by language, in the order they were added; DEFAULT_KEY holds the text given without a
 * language.
 */
public class LabelSource extends LinkedHashMap<String, String> {

	public static final String DEFAULT_KEY = "default";
	public static final String DEFAULT_LABEL = DEFAULT_KEY;
	public static final String FALLBACK_KEY = DEFAULT_KEY;

	/**
	 * A second text for the same key is appended to the first, separated by a space. The item
	 * returned writes a later setValue back to this key.
	 */
	public NamedItem add(final String key, String text) {
		String current = get(key);
		// Example: add("en", "Ruth") then add("en", "1") leaves "Ruth 1" under "en".
		put(key, current == null ? text : current + " " + text);
		return new NamedItem(key, get(key)) {
			@Override
			public void setValue(String value) {
				super.setValue(value);
				// Writes straight to the map, replacing the text rather than appending as add
				// does.
				put(key, value);
			}
		};
	}

	public String getString(String key) {
		return get(key);
	}

	/**
	 * The text in the language lang, else the text under DEFAULT_KEY, else the first text; null
	 * when empty.
	 */
	public String textFor(String lang) {
		// A null lang skips the lookup and goes straight to the default chain.
		String text = lang != null ? get(lang) : null;
		return text != null ? text : getText();
	}

	/**
	 * The first text added, whatever its key; null when there is none.
	 */
	public String getFallbackString() {
		return isEmpty() ? null : values().iterator().next();
	}

	/**
	 * The text under DEFAULT_KEY, or the first text when there is none under it; null when empty.
	 */
	public String getText() {
		String text = get(DEFAULT_KEY);
		return text != null ? text : getFallbackString();
	}

	/**
	 * The text in the language lang exactly; null when there is none.
	 */
	public String getText(String lang) {
		return get(lang);
	}

	public String getFallback() {
		return getFallbackString();
	}
}
