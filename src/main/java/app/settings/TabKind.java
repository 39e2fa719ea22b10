package app.settings;

/**
 * How a tab is drawn: with its image or with its label.
 */
public enum TabKind {
	IMAGE,
	TEXT
}
