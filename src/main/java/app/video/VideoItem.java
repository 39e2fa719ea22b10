package app.video;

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
}
