/*
 * DownloadJob.isFinished treats the last three states as ended; the first two mean the download is
 * still under way.
 */
package util;

/**
 * The state of a download task.
 */
public enum DownloadStatus {
	FETCHING_DOWNLOAD_LOCATION,
	DOWNLOADING,
	DOWNLOAD_SUCCESSFUL,
	DOWNLOAD_FAILED,
	DOWNLOAD_CANCELLED
}
