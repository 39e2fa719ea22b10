/*
 * Reports for each recording whether its URL lookup succeeded (onUrlReady) or failed
 * (onUrlFailed).
 */
package callback;

import recording.AudioRecording;

/**
 * Hears whether the download address of a recording could be fetched from the media server.
 */
public interface UrlCallback {

	void onUrlReady(AudioRecording recording);

	void onUrlFailed(AudioRecording recording);
}
