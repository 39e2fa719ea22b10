/*
 * Holds named colours as an ordered list, searched by name with a linear scan that stops at the
 * first match. getColor and lookup both call find, then scan that entry's values for the theme.
 * getColor turns the text into an int colour through ColorUtils, while lookup returns the text
 * unchanged.
 */
package app.index;

import java.util.ArrayList;

import d8.IndexValue;

import app.util.ColorUtils;

/**
 * A set of named colours (colors), in document order.
 */
public class IndexSet extends ArrayList<IndexEntry> {

	/**
	 * The colour of the given name; null when there is none.
	 */
	public IndexEntry find(String name) {
		for (IndexEntry entry : this) {
			if (entry.getName().equals(name)) {
				return entry;
			}
		}
		return null;
	}

	/**
	 * The colour of the given name in the given theme; 0 (transparent) when the set has no such
	 * colour or value.
	 */
	public int getColor(String name, String theme) {
		IndexEntry entry = find(name);
		if (entry != null) {
			for (IndexValue value : entry.getValues()) {
				if (value.getTheme().equals(theme)) {
					return ColorUtils.parseColorOr(value.getValue(), 0);
				}
			}
		}
		return 0;
	}

	/**
	 * Adds a new colour of the given name and returns it.
	 */
	public IndexEntry create(String name) {
		IndexEntry entry = new IndexEntry(name);
		// Appends without checking the name, so a second colour with the same name is added, and
		// find keeps returning the earlier one.
		add(entry);
		return entry;
	}

	/**
	 * The colour text (such as "#e0e0e0") of the given name in the given theme; null when the set
	 * has no such colour or value.
	 */
	public String lookup(String name, String theme) {
		IndexEntry entry = find(name);
		if (entry != null) {
			for (IndexValue value : entry.getValues()) {
				if (value.getTheme().equals(theme)) {
					return value.getValue();
				}
			}
		}
		return null;
	}
}
