/*
 * Collects translation keys without duplicates, keeping the order of first registration; addKey
 * checks the list before adding.
 */
package app.common;

import java.util.ArrayList;

/**
 * The interface translation keys that the app uses, in the order they were registered.
 */
public class TranslationKeys extends ArrayList<String> {

	/**
	 * Registers the key; a key already registered is not added again.
	 */
	public void addKey(String key) {
		if (!contains(key)) {
			add(key);
		}
	}
}
