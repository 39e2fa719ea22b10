/*
 * Wraps one Language fixed at construction and answers the locale and the font scale by asking it
 * on every call, so both follow that Language object.
 */
package t8;

import app.language.Language;

/**
 * The text settings of the app's interface: the interface language in use (its code is the locale
 * the interface texts are looked up in) and its font size relative to the normal size, in percent.
 */
public class TextSettings {

	private final Language language;

	public TextSettings(Language language) {
		this.language = language;
	}

	/**
	 * The code of the interface language, such as "en".
	 */
	public String getLocale() {
		// The constructor does not check for null, so with a null language this and getFontScale
		// throw NullPointerException.
		return language.getCode();
	}

	public Language getLanguage() {
		return language;
	}

	/**
	 * The font size of the interface language in percent of the normal size (100).
	 */
	public int getFontScale() {
		return language.getFontRelativeSize();
	}

	private boolean formatted;

	/**
	 * True when text is shared with its formatting rather than as plain text.
	 */
	public boolean isFormatted() {
		return formatted;
	}
}
