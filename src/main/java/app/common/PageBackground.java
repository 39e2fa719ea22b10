/*
 * Holds the page background settings: a colour string, the foreground inset, and two image specs
 * created with the instance.
 */
package app.common;

import media.BorderImageSpec;

/**
 * The page background (background, foreground): its colour, background image, and foreground
 * image with its inset.
 */
public class PageBackground {

	private String color;
	private double foregroundInset;
	/**
	 * Both image specs are final and built here, so callers change them through the returned
	 * objects rather than replacing them.
	 */
	private final BorderImageSpec backgroundImage = new BorderImageSpec();
	private final BorderImageSpec foregroundImage = new BorderImageSpec();

	public String getColor() {
		return color;
	}

	public void setColor(String color) {
		this.color = color;
	}

	public void setForegroundInset(double foregroundInset) {
		this.foregroundInset = foregroundInset;
	}

	public BorderImageSpec getBackgroundImage() {
		return backgroundImage;
	}

	public BorderImageSpec getForegroundImage() {
		return foregroundImage;
	}
}
