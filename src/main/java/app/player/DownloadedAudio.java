/*
 * Wraps an AudioRecording as a MediaDownload and adds nothing to its parent.
 */
package app.player;

import app.media.MediaDownload;

import recording.AudioRecording;

/**
 * An audio file that finished downloading.
 */
public class DownloadedAudio extends MediaDownload {

    public DownloadedAudio(AudioRecording item) {
        super(item);
    }
}
