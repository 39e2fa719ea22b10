package app.settings;

/**
 * Whether a group offers one choice or several.
 */
public enum PaneMode {
	SINGLE,
	MULTIPLE
}
