package app.audio.download;

import recording.AudioRecording;
import util.DownloadJob;

/**
 * Hears the steps of a download job.
 */
public interface DownloadJobListener {
    void onLocationFailed(AudioRecording task);

    void onCancelled(DownloadJob downloadJob);

    void onDownloaded(AudioRecording task);

    void onStarted(DownloadJob downloadJob);

    void onProgress(DownloadJob downloadJob);

    void onFailed(DownloadJob downloadJob);
}
