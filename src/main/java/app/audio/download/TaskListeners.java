/*
 * Static defaults for PlaybackListener's recording callbacks, which log at debug level.
 */
package app.audio.download;

import android.util.Log;

import recording.AudioRecording;

/**
 * What a playback listener does by default when a recording of a task starts or finishes:
 * it notes it in the log.
 */
public class TaskListeners {

    /**
     * The tag under which both messages appear in logcat.
     */
    private static final String LOG_TAG = "AB-Audio";

    public static void onRecordingStarted(PlaybackListener listener, AudioRecording recording) {
        // The message is fixed; it names neither the listener nor the recording.
        Log.d(LOG_TAG, "Recording started");
    }

    public static void onRecordingFinished(PlaybackListener listener, AudioRecording recording) {
        Log.d(LOG_TAG, "Recording finished");
    }
}
