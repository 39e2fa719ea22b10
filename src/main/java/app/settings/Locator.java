package app.settings;

public enum Locator {
	TOP_OF_PAGE, DROP_CAP
}
