package app.render;

/**
 * How the books of a collection are laid out: one pane, two linked panes, or verse by verse.
 */
public enum LayoutMode {
	SINGLE_PANE,
	TWO_PANE,
	VERSE_BY_VERSE
}
