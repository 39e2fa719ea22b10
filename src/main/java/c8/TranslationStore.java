/*
 * Keeps interface messages as a list of mappings, searched one by one by id, each holding its
 * texts by language code. The lookups findMapping, getText and text never add a mapping. In
 * contrast, getMapping and setText add one on first use, so writing creates a mapping while
 * reading does not. Among these methods, only text uses defaultLanguage.
 */
package c8;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * The interface messages of the app (translation-mappings), in document order.
 */
public class TranslationStore extends ArrayList<TranslationMapping> {

	private String defaultLanguage;

	public String getDefaultLanguage() {
		return defaultLanguage;
	}

	public void setDefaultLanguage(String lang) {
		this.defaultLanguage = lang;
	}

	/**
	 * The mapping with the given id; null when there is none.
	 */
	public TranslationMapping findMapping(String id) {
		for (TranslationMapping mapping : this) {
			// Ids are compared exactly, so every stored mapping needs a non-null id, since equals
			// is called on it.
			if (mapping.getId().equals(id)) {
				return mapping;
			}
		}
		return null;
	}

	/**
	 * The mapping with the given id, added when there is none yet.
	 */
	public TranslationMapping getMapping(String id) {
		TranslationMapping mapping = findMapping(id);
		if (mapping == null) {
			mapping = new TranslationMapping(id);
			add(mapping);
		}
		return mapping;
	}

	/**
	 * The message under key in the language lang; null when there is none.
	 */
	public String getText(String key, String lang) {
		TranslationMapping mapping = findMapping(key);
		return mapping == null ? null : mapping.get(lang);
	}

	/**
	 * The message under key in the default language, else its first text; null when there is no
	 * such message.
	 */
	public String text(String key) {
		TranslationMapping mapping = findMapping(key);
		return mapping == null ? null : mapping.textFor(defaultLanguage);
	}

	/**
	 * Sets the message under key in the language lang (note the order: language first), adding the
	 * mapping when needed.
	 */
	public void setText(String lang, String key, String text) {
		// Both keys are strings, so swapping the arguments files the text under a language named
		// by the key, and the compiler does not catch it.
		getMapping(key).put(lang, text);
	}

	/**
	 * True when some message has a text in the language lang.
	 */
	public boolean containsLanguage(String lang) {
		for (TranslationMapping mapping : this) {
			if (mapping.containsKey(lang)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Removes the mapping with the given id, with all its texts.
	 */
	public void removeKey(String id) {
		// The iterator's own remove is used so that deleting during the walk does not throw
		// ConcurrentModificationException. Every mapping with the id is removed if there are
		// duplicates.
		for (Iterator<TranslationMapping> it = iterator(); it.hasNext(); ) {
			if (it.next().getId().equals(id)) {
				it.remove();
			}
		}
	}
}
