/*
 * Keeps metadata texts by name, each name mapping to a LabelSource of texts keyed by language,
 * with names in the order first added. add creates a name's LabelSource on first use. getText
 * reads it back, preferring the default key. putText and removeText work on the same map.
 */
package app.common;

import java.util.LinkedHashMap;

import core.LabelSource;

/**
 * Metadata of the app or a book (meta elements): texts by language under each metadata name.
 */
public class MetadataMap extends LinkedHashMap<String, LabelSource> {

	/**
	 * A missing or empty language is kept under LabelSource.DEFAULT_KEY.
	 */
	public void add(String name, String lang, String text) {
		LabelSource texts = get(name);
		if (texts == null) {
			texts = new LabelSource();
			put(name, texts);
		}
		// Null and "" both fall to the default key, so add(n, null, t) and add(n, "", t) store
		// under the same key.
		texts.put((lang == null || lang.isEmpty()) ? LabelSource.DEFAULT_KEY : lang, text);
	}

	/**
	 * The default-language text of the name, or the first text when it has no default one; null
	 * when the name is not set.
	 */
	public String getText(String name) {
		LabelSource texts = get(name);
		if (texts == null) {
			return null;
		}
		String text = texts.getString(LabelSource.DEFAULT_KEY);
		// getFallbackString is consulted only when no text is stored under the default key.
		return text != null ? text : texts.getFallbackString();
	}

	/**
	 * The texts of the name by language; null when the name is not set.
	 */
	public LabelSource getEntry(String name) {
		return get(name);
	}

	/**
	 * Sets the text of the name under LabelSource.DEFAULT_KEY.
	 */
	public void putText(String name, String text) {
		add(name, null, text);
	}

	/**
	 * Removes the name with all its texts.
	 */
	public void removeText(String name) {
		remove(name);
	}
}
