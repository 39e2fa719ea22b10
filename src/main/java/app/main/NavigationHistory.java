/*
 * Keeps visited screens as an ArrayList of Entry values, so the usual list methods add, read and
 * remove them, and the newest visit is last.
 */
package app.main;

import java.util.ArrayList;

/**
 * The screens visited, in order: each entry is a screen's fragment id and the name of what it
 * shows (such as a contents screen id).
 */
public class NavigationHistory extends ArrayList<NavigationHistory.Entry> {

	public static class Entry {
		private final int fragmentId;
		private final String name;

		public Entry(int fragmentId, String name) {
			this.fragmentId = fragmentId;
			this.name = name;
		}

		public int getFragmentId() {
			return fragmentId;
		}

		public String getName() {
			return name;
		}
	}

	/**
	 * Wraps the pair in an Entry and appends it, keeping duplicates; because the list holds Entry
	 * values, this method does not clash with ArrayList's add(int index, Entry).
	 */
	public void add(int fragmentId, String name) {
		add(new Entry(fragmentId, name));
	}
}
