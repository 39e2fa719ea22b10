/*
 * A mutable name and value pair. Equality and the hash cover both fields and accept nulls through
 * Objects.
 */
package app.settings;

import java.util.Objects;

/**
 * A named value.
 */
public class Attribute {

	private final String name;
	private String value;

	public Attribute(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	/**
	 * The hash includes value, so calling setValue on an attribute held in a hash-based collection
	 * moves it to a new hash.
	 */
	@Override
	public boolean equals(Object object) {
		return object instanceof Attribute && Objects.equals(name, ((Attribute) object).name)
				&& Objects.equals(value, ((Attribute) object).value);
	}

	@Override
	public int hashCode() {
		return Objects.hash(name, value);
	}

	public void setValue(String value) {
		this.value = value;
	}
}
