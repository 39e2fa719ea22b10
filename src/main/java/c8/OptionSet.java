/*
 * Holds publishing options that a reader fills through the setters; nothing here checks or
 * combines them. Audio and video sync are kept apart so each media kind can have its own SyncMode.
 * Any field that is never set stays null or false.
 */
package c8;

/**
 * How the app is published (publishing, google-play, sync_options, scripture-earth): the mode,
 * the project and download URLs, Play Store verification, media sync and notification.
 */
public class OptionSet {

	private PublishingMode mode;
	private String projectUrl;
	private String url;
	private boolean verifyGooglePlay;
	private SyncMode audioSync;
	private SyncMode videoSync;
	private boolean notifyScriptureEarth;

	public void setMode(PublishingMode mode) {
		this.mode = mode;
	}

	public void setProjectUrl(String projectUrl) {
		this.projectUrl = projectUrl;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setVerifyGooglePlay(boolean verifyGooglePlay) {
		this.verifyGooglePlay = verifyGooglePlay;
	}

	public void setAudioSync(SyncMode audioSync) {
		this.audioSync = audioSync;
	}

	public void setVideoSync(SyncMode videoSync) {
		this.videoSync = videoSync;
	}

	public void setNotifyScriptureEarth(boolean notifyScriptureEarth) {
		this.notifyScriptureEarth = notifyScriptureEarth;
	}
}
