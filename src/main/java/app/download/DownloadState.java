package app.download;

/**
 * The download state of a row of the download page.
 */
public enum DownloadState {
    NOT_DOWNLOADED_YET,
    DOWNLOAD_PENDING,
    DOWNLOADING,
    DOWNLOADED,
    DOWNLOAD_NOT_REQUIRED
}
