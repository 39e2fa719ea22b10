/*
 * Spacing modes: found from the text within limits, or none.
 */
package app.format;

/**
 * How a spacing is set: found from the text within its limits, or none.
 */
public enum SpacingMode {
	AUTO_DETECT, NONE
}
