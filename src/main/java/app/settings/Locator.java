package app.settings;

/**
 * Where the chapter number of a page goes: at the top of the page or as a drop capital.
 */
public enum Locator {
	TOP_OF_PAGE, DROP_CAP
}
