/*
 * Turns a chapter-number setting string into a placement, using an exact, case-sensitive test.
 */
package app.settings;

/**
 * Where the chapter number of a page goes: at the top of the page or as a drop capital.
 */
public enum Locator {
	TOP_OF_PAGE, DROP_CAP;

	/**
	 * The place named by a "chapter-number-format" setting: "drop-cap", else the top of the page.
	 */
	public static Locator fromString(String name) {
		// The literal comes first, so a null name gives TOP_OF_PAGE.
		return "drop-cap".equals(name) ? DROP_CAP : TOP_OF_PAGE;
	}
}
