/*
 * Holds the images of one type as a list and picks one by exact size, by file name, or the first
 * as the default. Each call of getCurrent or addImage appends a new entry.
 */
package core;

import java.util.ArrayList;

import media.BorderImageSpec;

/**
 * A list of images of one type, such as "tab".
 */
public class ImageEntries extends ArrayList<BorderImageSpec> {

	private final String type;

	public ImageEntries(String type) {
		this.type = type;
	}

	public String getType() {
		return type;
	}

	/**
	 * The image of exactly the given size; null when there is none.
	 */
	public BorderImageSpec getSized(int width, int height) {
		// Both sides must match exactly: a 32 by 32 request does not match a 32 by 48 image.
		for (Object item : this) {
			BorderImageSpec image = (BorderImageSpec) item;
			if (image.getWidth() == width && image.getHeight() == height) {
				return image;
			}
		}
		return null;
	}

	/**
	 * The image used when none of the wanted size exists: the first one; null when empty.
	 */
	public BorderImageSpec getDefault() {
		return isEmpty() ? null : (BorderImageSpec) get(0);
	}

	/**
	 * Adds a new image, the one now being read, and returns it.
	 */
	public BorderImageSpec getCurrent() {
		// Every call adds another image, so calling it twice for one image leaves an extra empty
		// entry.
		BorderImageSpec image = new BorderImageSpec();
		add(image);
		return image;
	}

	/**
	 * Adds an image with the given path.
	 */
	public void addImage(String path) {
		getCurrent().setPath(path);
	}

	/**
	 * The image with the file name, null when there is none.
	 */
	public BorderImageSpec find(String fileName) {
		for (BorderImageSpec image : this) {
			String path = image.getPath();
			// The slash keeps a name from matching the tail of another: "tab.png" finds
			// "img/tab.png" but not "img/xtab.png".
			if (path != null && (path.equals(fileName) || path.endsWith("/" + fileName))) {
				return image;
			}
		}
		return null;
	}
}
