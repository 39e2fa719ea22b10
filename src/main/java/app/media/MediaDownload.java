package app.media;

/**
 * A media file that a download job fetches.
 */
public class MediaDownload {
}
