/*
 * Looks texts up in a TranslationStore that stays null until setTranslations is called; until then
 * every lookup gives the id back and has gives false. translate(id) asks the store for its default
 * language and passes that language to translate(id, lang), which format also goes through.
 */
package util;

import c8.TranslationStore;

/**
 * Interface strings by translation id, read from the app's translation mappings; INSTANCE is the
 * one the app uses, given the mappings when the app definition is loaded.
 */
public class Translator {

	public static final Translator INSTANCE = new Translator();

	private TranslationStore translations;

	/**
	 * True when the id has a text in the default language.
	 */
	public boolean has(String id) {
		return translations != null && translations.getText(id, translations.getDefaultLanguage()) != null;
	}

	/**
	 * The text for the id in the default language of the mappings; the id itself when it has none.
	 */
	public String translate(String id) {
		// With no store the language passed on is null, but the two-argument form then returns the
		// id without using that language.
		return translate(id, translations != null ? translations.getDefaultLanguage() : null);
	}

	/**
	 * The text for the id in the given language; the id itself when it has no text in that
	 * language.
	 */
	public String translate(String id, String lang) {
		String text = translations != null ? translations.getText(id, lang) : null;
		// Falling back to the id means a missing text shows as its id rather than as null.
		return text != null ? text : id;
	}

	/**
	 * Sets the translation mappings of every language (AppSettings.getTranslations()).
	 */
	public void setTranslations(TranslationStore translations) {
		this.translations = translations;
	}

	/**
	 * The text for the id with the arguments put into its format specifiers (String.format).
	 */
	public String format(String id, Object... args) {
		// The translated text is used as the format pattern, so a literal "%" in it must be
		// written "%%"; too few arguments throw MissingFormatArgumentException, and extra
		// arguments are ignored.
		return String.format(translate(id), args);
	}
}
