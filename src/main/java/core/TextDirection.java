package core;

/**
 * The direction of a text.
 */
public enum TextDirection {
	LEFT_TO_RIGHT,
	RIGHT_TO_LEFT
}
