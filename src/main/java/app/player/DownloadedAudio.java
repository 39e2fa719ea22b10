package app.player;

import app.media.MediaDownload;

/**
 * An audio file that finished downloading.
 */
public class DownloadedAudio extends MediaDownload {
}
