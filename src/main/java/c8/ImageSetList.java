/*
 * Keeps one ImageEntries per type string, and creates a type's list the first time it is looked
 * up.
 */
package c8;

import java.util.ArrayList;

import core.ImageEntries;

/**
 * The app's image lists, one per image type (images type).
 */
public class ImageSetList extends ArrayList<ImageEntries> {

	/**
	 * The list for the given type, added when there is none yet.
	 */
	public ImageEntries find(String type) {
		for (ImageEntries images : this) {
			// The match is exact and case-sensitive, so a type that differs only in case gets a
			// second list.
			if (images.getType().equals(type)) {
				return images;
			}
		}
		ImageEntries images = new ImageEntries(type);
		add(images);
		return images;
	}
}
