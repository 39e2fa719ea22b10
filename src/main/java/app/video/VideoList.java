/*
 * Keeps the app's videos in the order they were created. create appends a new empty item for the
 * caller to fill, and find looks one up by id.
 */
package app.video;

import java.util.ArrayList;

/**
 * The app's videos, in document order.
 */
public class VideoList extends ArrayList {

	/**
	 * Adds a new video and returns it.
	 */
	public VideoItem create() {
		VideoItem video = new VideoItem();
		add(video);
		return video;
	}

	/**
	 * The video with the id, or null.
	 */
	public VideoItem find(String id) {
		for (Object item : this) {
			// The list is a raw ArrayList, so an element that is not a VideoItem makes this cast
			// throw ClassCastException.
			VideoItem video = (VideoItem) item;
			// A null id never matches, even an item whose id is null.
			if (id != null && id.equals(video.getId())) {
				return video;
			}
		}
		return null;
	}
}
