/*
 * Pairs one AudioRecording with an optional callback; whatever finishes the download calls
 * complete, which runs that callback. The recording is fixed at construction, while the callback
 * can be replaced at any time, and only the one set last runs.
 */
package app.media;

import recording.AudioRecording;

import views.CompletionCallback;

/**
 * A media file that a download job fetches.
 */
public class MediaDownload {

    private final AudioRecording item;
    private CompletionCallback onComplete;

    public MediaDownload(AudioRecording item) {
        this.item = item;
    }

    /**
     * The download job of the file.
     */
    public AudioRecording getItem() {
        return item;
    }

    /**
     * What runs once the downloaded file is ready.
     */
    public void setOnComplete(CompletionCallback callback) {
        this.onComplete = callback;
    }

    /**
     * Runs what waits for the file, when something does.
     */
    public void complete() {
        // With no callback set, this does nothing; calling it twice runs the callback twice.
        if (onComplete != null) {
            onComplete.onComplete();
        }
    }
}
