/*
 * Maps marker names to their Rules in a HashMap. add always replaces a marker's rules, and ruleFor
 * creates the rules on first use and stores them. lookup falls back to the standard marker kinds
 * known to SfmReader, but never stores what it builds.
 */
package app.markers;

import java.util.EnumSet;
import java.util.HashMap;

import app.bible.navigation.SfmReader;

import j8.FontStyle;
import styles.Rules;

/**
 * The rules of the SFM markers, by marker name (marker elements and the class rules of the app
 * stylesheet).
 */
public class Index extends HashMap<String, Rules> {

	public boolean contains(String name) {
		return containsKey(name);
	}

	/**
	 * Sets the rules of the marker, replacing any it had.
	 */
	public void add(String name, FontStyle kind, EnumSet itemKinds) {
		Rules rules = new Rules(kind);
		// The raw EnumSet is stored as given, with no check on its element type.
		rules.setItemKinds(itemKinds);
		put(name, rules);
	}

	/**
	 * The rules of the marker, added with the given kind and no item kinds when it has none yet.
	 */
	public Rules ruleFor(String name, FontStyle kind) {
		Rules rules = get(name);
		if (rules == null) {
			rules = new Rules(kind);
			// Stored so that later calls return this same object, and changes made to it are kept.
			put(name, rules);
		}
		return rules;
	}

	/**
	 * The rules of the marker: its own, else those of the standard marker of that name; null for a
	 * marker that neither knows.
	 */
	public Rules lookup(String name) {
		Rules rules = get(name);
		// A null name never reaches SfmReader; it gets only what is stored under the null key, if
		// anything.
		if (rules == null && name != null) {
			EnumSet kinds = SfmReader.kindsOf(name);
			if (!kinds.isEmpty()) {
				// Fallback rules always take the paragraph style, whatever the marker is. Because
				// they are not stored, each call builds a new object, and changes to it are lost.
				rules = new Rules(FontStyle.PARAGRAPH_STYLE);
				rules.setItemKinds(kinds);
			}
		}
		return rules;
	}
}
