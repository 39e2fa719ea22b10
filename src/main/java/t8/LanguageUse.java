/*
 * Each use carries a lowercase text form, returned by getValue, for writing the use out as text.
 */
package t8;

/**
 * What a language is used for in the app: the vernacular text, glosses or the interface.
 */
public enum LanguageUse {
	VERNACULAR("vernacular"),
	GLOSS("gloss"),
	INTERFACE("interface");

	private final String value;

	LanguageUse(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
