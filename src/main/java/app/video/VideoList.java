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
}
