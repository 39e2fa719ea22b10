/*
 * A mutable record of one download that its callers fill in step by step: the title and media id
 * at construction, then the address, the download manager's id, the status, the progress and any
 * error as the download runs. The status drives isDownloading, isFinished and isSuccessful, and
 * target holds the media request that both getTarget and getResult return.
 */
package util;

import app.player.MediaEvent;

/**
 * A file to download through the download manager: its address and file name, the content source
 * it comes from, and its progress, status and error.
 */
public class DownloadJob {

	private String url;
	private String title;
	private String mediaId;
	/**
	 * Null until setStatus is called; a null status counts as neither downloading nor finished.
	 */
	private DownloadStatus status;
	private int progress = 0;
	/**
	 * Stays -1 until the download manager gives an id, so TaskList.findById(-1) matches every job
	 * that has no id yet.
	 */
	private long downloadId = -1;
	private long startTime = 0L;
	private int errorCode = 0;
	private String errorMessage;
	private MediaEvent target;

	public DownloadJob(String title, String mediaId) {
		this.title = title;
		this.mediaId = mediaId;
	}

	public String getUrl() {
		return url;
	}

	/**
	 * Sets the address the file is downloaded from.
	 */
	public void setPath(String url) {
		this.url = url;
	}

	/**
	 * True when the address comes from the media server, which may give it an expiry.
	 */
	public boolean isUrlExpirable() {
		return false;
	}

	/**
	 * The file name of the download.
	 */
	public String getTitle() {
		return title;
	}

	/**
	 * The id of the content source the file comes from.
	 */
	public String getMediaId() {
		return mediaId;
	}

	public void setStatus(DownloadStatus status) {
		this.status = status;
	}

	/**
	 * True once the download has ended: downloaded, failed or cancelled.
	 */
	public boolean isFinished() {
		return status == DownloadStatus.DOWNLOAD_SUCCESSFUL || status == DownloadStatus.DOWNLOAD_FAILED
				|| status == DownloadStatus.DOWNLOAD_CANCELLED;
	}

	/**
	 * The media request the download serves.
	 */
	public MediaEvent getTarget() {
		return target;
	}

	public void setTarget(MediaEvent target) {
		this.target = target;
	}

	public boolean isDownloading() {
		return status == DownloadStatus.DOWNLOADING;
	}

	public int getProgress() {
		return progress;
	}

	public void setProgress(int progress) {
		this.progress = progress;
	}

	public long getDownloadId() {
		return downloadId;
	}

	public void setDownloadId(long downloadId) {
		this.downloadId = downloadId;
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	/**
	 * The error message, or the error code when there is no message.
	 */
	public String getFailureReason() {
		// With neither a message nor a code set this gives "Error 0", since errorCode starts at 0.
		return errorMessage != null ? errorMessage : "Error " + errorCode;
	}

	public void setFileInfo(MediaEvent target) {
		// Does the same as setTarget; getTarget and getResult both return the value set here.
		setTarget(target);
	}

	public boolean isSuccessful() {
		return status == DownloadStatus.DOWNLOAD_SUCCESSFUL;
	}

	/**
	 * The media request the finished download served.
	 */
	public MediaEvent getResult() {
		return target;
	}
}
