/*
 * Connects the downloader's general PlaybackListener events to download-specific callbacks. The
 * default methods map each general event onto one of this interface's own. onProgress, onFailed
 * and onCancelled are declared again without a body, so their empty defaults no longer apply and
 * every implementation must provide them.
 */
package app.audio.download;

import recording.AudioRecording;
import util.DownloadJob;

/**
 * Hears the steps of a download job. It is a listener of the audio downloader: a finished
 * recording (or one found at its address) is downloaded, a recording whose address could not be
 * had failed its location.
 */
public interface DownloadJobListener extends PlaybackListener {
    void onLocationFailed(AudioRecording task);

    void onCancelled(DownloadJob downloadJob);

    void onDownloaded(AudioRecording task);

    void onStarted(DownloadJob downloadJob);

    void onProgress(DownloadJob downloadJob);

    void onFailed(DownloadJob downloadJob);

    @Override
    default void onComplete(DownloadJob task) {
        // Only jobs that are AudioRecordings are reported; other finished jobs are ignored by this
        // default.
        if (task instanceof AudioRecording) {
            onDownloaded((AudioRecording) task);
        }
    }

    /**
     * The recording's file was found at its address without downloading.
     */
    @Override
    default void onUrlReady(AudioRecording recording) {
        // A recording reported by its address is treated the same as one that finished
        // downloading.
        onDownloaded(recording);
    }

    @Override
    default void onUrlFailed(AudioRecording recording) {
        onLocationFailed(recording);
    }

    @Override
    default void onTaskStarted(DownloadJob task) {
        onStarted(task);
    }
}
