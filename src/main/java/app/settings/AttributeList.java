/*
 * An ordered list of attributes. Its helpers create an attribute, append it and return it, so
 * callers can change the value later.
 */
package app.settings;

import java.util.ArrayList;

/**
 * Attributes in the order they were added.
 */
public class AttributeList extends ArrayList<Attribute> {

	/**
	 * Adds a book collection id as the value of a new attribute of the main section type.
	 */
	public Attribute addBookId(String bookId) {
		// Stored under the literal name "main".
		return addAttribute("main", bookId);
	}

	public Attribute addAttribute(String name, String value) {
		Attribute attribute = new Attribute(name, value);
		// Always appends at the end, so insertion order is kept and duplicate names are allowed.
		add(attribute);
		return attribute;
	}

	/**
	 * Adds a layout's collection (layout-collection): name and value are both the given collection
	 * id, or book code for the name form, whose value the book handler later replaces with the id
	 * of the collection holding that book. The section type is not kept.
	 */
	public Attribute add(SectionType type, String name) {
		return addAttribute(name, name);
	}
}
