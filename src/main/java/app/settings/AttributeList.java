package app.settings;

import java.util.ArrayList;

/**
 * Attributes in the order they were added.
 */
public class AttributeList extends ArrayList {

	public Attribute addAttribute(String name, String value) {
		Attribute attribute = new Attribute(name, value);
		add(attribute);
		return attribute;
	}
}
