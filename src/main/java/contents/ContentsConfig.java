/*
 * Holds the contents screens in one list, created once and handed out by reference for a reader to
 * fill.
 */
package contents;

import java.util.ArrayList;

/**
 * The contents screens of the app definition (contents); the first screen is the one the contents
 * menu opens.
 */
public class ContentsConfig {

	/**
	 * The screens in the order the definition gives them.
	 */
	public static class ScreenList extends ArrayList<ContentsModel> {

		/**
		 * The screen with the id; null when there is none.
		 */
		public ContentsModel findScreen(String id) {
			for (ContentsModel screen : this) {
				// Ids match exactly, and the first matching screen is returned.
				if (screen.getId().equals(id)) {
					return screen;
				}
			}
			return null;
		}
	}

	private final ScreenList screens = new ScreenList();

	public ScreenList getScreens() {
		return screens;
	}
}
