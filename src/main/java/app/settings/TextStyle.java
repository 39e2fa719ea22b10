package app.settings;

/**
 * How verse numbers are drawn.
 */
public enum TextStyle {
	DEFAULT,
	END_OF_AYAH
}
