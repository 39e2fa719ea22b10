/*
 * A mutable name and value pair for one style declaration. Both parts can be replaced after
 * construction, and neither is checked.
 */
package j8;

/**
 * One property of a style rule (style-decl property value).
 */
public class CssProperty {

	private String name;
	private String value;

	public CssProperty(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
