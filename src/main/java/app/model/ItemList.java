/*
 * A raw ArrayList of media items that can flatten all their insertions into one new list.
 */
package app.model;

import app.video.VideoItem;

import insertions.Insertion;

import java.util.ArrayList;
import java.util.List;

/**
 * The media items (videos) that a chapter shows, in the order they were collected.
 */
public class ItemList extends ArrayList {

	/**
	 * The places of all the items of the group.
	 */
	public List<Insertion> getInsertions() {
		List<Insertion> insertions = new ArrayList<>();
		for (Object item : this) {
			// Every element must be a VideoItem, or the cast throws ClassCastException. The
			// insertions keep the order of the items.
			insertions.addAll(((VideoItem) item).getInsertions());
		}
		return insertions;
	}
}
