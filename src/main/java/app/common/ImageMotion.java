/*
 * Keeps the start and end view strings exactly as given, fixed at construction with no parsing.
 */
package app.common;

/**
 * The motion of a picture-story page image (image-motion element): the start and end views as
 * written in the start and end attributes.
 */
public class ImageMotion {

	private final String start;
	private final String end;

	public ImageMotion(String start, String end) {
		this.start = start;
		this.end = end;
	}
}
