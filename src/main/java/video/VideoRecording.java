/*
 * A download job for a video, built from a title and media id.
 */
package video;

import util.DownloadJob;

/**
 * A video file to download.
 */
public class VideoRecording extends DownloadJob {

	public VideoRecording(String title, String mediaId) {
		super(title, mediaId);
	}
}
