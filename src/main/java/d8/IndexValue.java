/*
 * Holds the value of one colour in one theme; the theme is fixed at creation and the value can
 * change.
 */
package d8;

/**
 * The value of a colour in one theme (color-mapping theme value): a colour such as "#336699", or
 * the name of another colour it refers to.
 */
public class IndexValue {

	private final String theme;
	private String value;

	public IndexValue(String theme, String value) {
		this.theme = theme;
		this.value = value;
	}

	public String getTheme() {
		return theme;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	/**
	 * Makes the value refer to the colour of the given name.
	 */
	public void setKeyName(String name) {
		// Writes the same field as setValue; nothing records whether the value is a colour or a
		// name.
		this.value = name;
	}
}
