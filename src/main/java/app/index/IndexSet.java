package app.index;

import java.util.ArrayList;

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
	 * Adds a new colour of the given name and returns it.
	 */
	public IndexEntry create(String name) {
		IndexEntry entry = new IndexEntry(name);
		add(entry);
		return entry;
	}
}
