package core;

import java.util.ArrayList;

import media.BorderImageSpec;

/**
 * A list of images of one type, such as "tab".
 */
public class ImageEntries extends ArrayList {

	private final String type;

	public ImageEntries(String type) {
		this.type = type;
	}

	public String getType() {
		return type;
	}

	/**
	 * Adds a new image, the one now being read, and returns it.
	 */
	public BorderImageSpec getCurrent() {
		BorderImageSpec image = new BorderImageSpec();
		add(image);
		return image;
	}
}
