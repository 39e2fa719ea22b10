/*
 * Pairs a fixed name with a text; only the value can change after construction.
 */
package app.common;

/**
 * One text of a label set and the name (language) it is kept under.
 */
public class NamedItem {

	private final String name;
	private String value;

	public NamedItem(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
