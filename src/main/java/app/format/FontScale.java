/*
 * Font scale values as percentages; only fifty percent is defined.
 */
package app.format;

/**
 * The scale of the font, as a percentage.
 */
public enum FontScale {
	PERCENT_50
}
