/*
 * Lists where a video comes from, each with the lowercase id used as its source text. fromSource
 * turns a video's source into one of these constants, defaulting by file presence.
 */
package app.video;

/**
 * Where a video comes from: a file of the app, an online service, or an online playlist.
 */
public enum VideoType {
	NONE("none"), MP4("mp4"), VIMEO("vimeo"), YOUTUBE("youtube"), GOSPEL_FILM("gospelfilm"),
	DAILY_MOTION("dailymotion"), HLS_PLAYLIST("hls"), JESUS("jesusfilm"), OTHER("other");

	private final String id;

	VideoType(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	/**
	 * The type named by a video's source ("youtube", "vimeo"...); a video without a source is an
	 * MP4 file when it has one, else none; a source not known is another online video.
	 */
	public static VideoType fromSource(String source, boolean hasFile) {
		if (source == null || source.isEmpty()) {
			// With no source, the file decides: a video with a file is MP4 and one without is
			// NONE.
			return hasFile ? MP4 : NONE;
		}
		for (VideoType type : values()) {
			// Matching ignores case, so "YouTube" gives YOUTUBE. Explicit "none" or "other" text
			// matches those constants directly.
			if (type.id.equalsIgnoreCase(source)) {
				return type;
			}
		}
		return OTHER;
	}
}
