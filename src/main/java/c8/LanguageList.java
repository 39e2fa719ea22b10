/*
 * Collects Language objects in read order and looks them up by exact code. The reset method
 * empties the list so a document can be read into it again. The system-language flag is stored
 * beside the list.
 */
package c8;

import java.util.ArrayList;

import app.language.Language;

/**
 * The languages of the app (interface-languages), in document order, and whether the system
 * language is used when it is among them.
 */
public class LanguageList extends ArrayList<Language> {

	private boolean useSystemLanguage;

	/**
	 * The language with the given code; null when there is none.
	 */
	public Language findByCode(String code) {
		for (Language language : this) {
			if (language.getCode().equals(code)) {
				return language;
			}
		}
		return null;
	}

	public boolean hasLanguage(String code) {
		return findByCode(code) != null;
	}

	/**
	 * Inserts at index, or at the end when index is past it.
	 */
	public void insert(int index, Language language) {
		// Clamping stops add from throwing for an index past the end: with 3 languages, insert(7,
		// x) puts x at index 3.
		add(Math.min(index, size()), language);
	}

	/**
	 * Empties the list, ready to be read again.
	 */
	public void reset() {
		clear();
	}

	public void setUseSystemLanguage(boolean value) {
		this.useSystemLanguage = value;
	}
}
