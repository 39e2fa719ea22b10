/*
 * Holds one video's settings from the app definition as mutable fields, together with the list of
 * places it is shown. Its kind is worked out on each call from the source text and whether a file
 * name is set, through VideoType.fromSource. Static helpers build a playable address from a file
 * name or an online URL.
 */
package app.video;

import core.AppConfig;
import r8.InsertionList;

/**
 * A video of the app (video): its id, source, file name or online URL, size, title, thumbnail and
 * the places it is shown.
 */
public class VideoItem {

	private String id;
	private String source;
	private String filename;
	private String onlineUrl;
	private int width;
	private int height;
	private String title;
	private String thumbnail;
	private int thumbnailFrame;
	/**
	 * Created once per item and never replaced; getPlacements and getInsertions return this same
	 * list.
	 */
	private final InsertionList placements = new InsertionList();

	public void setId(String id) {
		this.id = id;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}

	public void setOnlineUrl(String onlineUrl) {
		this.onlineUrl = onlineUrl;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setThumbnail(String thumbnail) {
		this.thumbnail = thumbnail;
	}

	public void setThumbnailFrame(int thumbnailFrame) {
		this.thumbnailFrame = thumbnailFrame;
	}

	public InsertionList getPlacements() {
		return placements;
	}

	public String getId() {
		return id;
	}

	public String getFilename() {
		return filename;
	}

	public boolean hasFilename() {
		// Null and empty are treated alike; the same rule holds for hasUrl and hasTitle.
		return filename != null && !filename.isEmpty();
	}

	public String getUrl() {
		return onlineUrl;
	}

	public boolean hasUrl() {
		return onlineUrl != null && !onlineUrl.isEmpty();
	}

	public String getTitle() {
		return title;
	}

	public boolean hasTitle() {
		return title != null && !title.isEmpty();
	}

	/**
	 * The kind of video, from its source: a file of the app, or an online service.
	 */
	public VideoType getType() {
		// Not stored: the type follows the current source and file name, so later setter calls
		// change it.
		return VideoType.fromSource(source, hasFilename());
	}

	/**
	 * A video file of the app rather than an online one.
	 */
	public boolean isVideoFile() {
		// Depends only on whether a file name is set, not on the source, so an item with both a
		// file and a source such as "youtube" counts as a file.
		return hasFilename();
	}

	/**
	 * An online playlist that is streamed.
	 */
	public boolean isStreaming() {
		return getType() == VideoType.HLS_PLAYLIST;
	}

	/**
	 * The link that opens the video: its online URL, else its file.
	 */
	public String getLink() {
		// The URL wins when both are set. With neither set, the file name is returned, which may
		// be null.
		return hasUrl() ? onlineUrl : filename;
	}

	public InsertionList getInsertions() {
		return placements;
	}

	public boolean hasInsertions() {
		return !placements.isEmpty();
	}

	/**
	 * The address of a video: an online one as it is, a file of the app in the videos folder.
	 */
	public static String buildUrl(String name, boolean online, AppConfig config) {
		// An online name is returned unchanged; a file such as "intro.mp4" becomes
		// "videos/intro.mp4".
		return online ? name : "videos/" + name;
	}

	/**
	 * The address of an online video, asked to start playing at once when autoplay is set.
	 */
	public static String buildOnlineUrl(String url, boolean autoplay, AppConfig config) {
		// A URL that already has a '?' gets "&autoplay=1", otherwise "?autoplay=1". Without
		// autoplay the URL is returned as given.
		return autoplay ? url + (url.contains("?") ? "&" : "?") + "autoplay=1" : url;
	}

	public String getSource() {
		return source;
	}
}
