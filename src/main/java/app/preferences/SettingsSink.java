/*
 * A list of settings items that hands out new items already appended and removes items by key.
 */
package app.preferences;

import java.util.ArrayList;

/**
 * The items of the settings screen, in the order they were added; an item's index is its id on
 * the screen.
 */
public class SettingsSink extends ArrayList<SettingItem> {

	/**
	 * Appends a new item of the given type and returns it for filling in.
	 */
	public SettingItem addItem(SettingType type) {
		SettingItem item = new SettingItem(type);
		add(item);
		return item;
	}

	/**
	 * Removes the item with the given key, if the list holds one; true when one was removed.
	 */
	public boolean remove(String key) {
		// Removes every item with this key, not only the first; a null key throws, since equals is
		// called on it. A String argument picks this overload over ArrayList.remove(Object).
		return removeIf(item -> key.equals(item.getKey()));
	}
}
