/*
 * Common state for the media downloaders: the navigator and file manager given at construction,
 * and one Tracker per downloader holding the id of the download started last. Subclasses decide
 * how file paths are found and built, and resolveFilePath joins a source address to a file name.
 */
package recording;

import app.access.MediaFileManager;
import app.bible.navigation.BibleNavigator;
import app.bible.navigation.BookModel;

import media.ContentSource;

/**
 * The base of the media downloaders: the app's books and media sources, its file manager, and the
 * id of the download being tracked.
 */
public abstract class BaseDownloader {

	/**
	 * The download manager id of the download started last.
	 */
	public static class Tracker {

		/**
		 * Starts at -1 until an id is set.
		 */
		private long trackedId = -1;

		public void setTrackedId(long trackedId) {
			this.trackedId = trackedId;
		}
	}

	private final BibleNavigator navigator;
	private final MediaFileManager mediaManager;
	private final Tracker tracker = new Tracker();

	protected BaseDownloader(BibleNavigator navigator, MediaFileManager mediaManager) {
		this.navigator = navigator;
		this.mediaManager = mediaManager;
	}

	protected BibleNavigator getNavigator() {
		return navigator;
	}

	protected MediaFileManager getMediaManager() {
		return mediaManager;
	}

	protected Tracker getTracker() {
		return tracker;
	}

	/**
	 * The address of a file of a download source: the source's address and the file name.
	 */
	protected String resolveFilePath(ContentSource source, String fileName) {
		String url = source.getAddress();
		// Adds a slash only when the address lacks one, then encodes every space, the address's
		// own included, as %20. For example, "srv/a" and "my song.mp3" give "srv/a/my%20song.mp3".
		return (url + (url.endsWith("/") ? "" : "/") + fileName).replaceAll(" ", "%20");
	}

	public abstract String getFilePath(String mediaUrl);

	public abstract String buildFilePath(BookModel bookModel, ContentSource contentSource, String fileName);
}
