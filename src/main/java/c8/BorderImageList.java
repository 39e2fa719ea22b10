/*
 * A list of border images plus one width and height that all of them share; create appends an
 * image and returns it for the caller to fill.
 */
package c8;

import java.util.ArrayList;

/**
 * The page border images (border-images) and the size they are drawn at.
 */
public class BorderImageList extends ArrayList<BorderImage> {

	private int width;
	private int height;

	/**
	 * Adds a new border image and returns it.
	 */
	public BorderImage create(BorderSide side, Orientation orientation) {
		BorderImage image = new BorderImage(side, orientation);
		add(image);
		return image;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public void setHeight(int height) {
		this.height = height;
	}
}
