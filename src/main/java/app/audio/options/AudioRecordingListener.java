/*
 * Callback for the result of fetching a recording's address.
 */
package app.audio.options;

import recording.AudioRecording;

/**
 * Hears the end of fetching an audio recording.
 */
public interface AudioRecordingListener {
    void onFailure(AudioRecording recording);

    void onSuccess(AudioRecording recording);
}
