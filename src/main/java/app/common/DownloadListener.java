/*
 * Four callbacks, each handed the MediaDownload concerned, report how a download turned out.
 */
package app.common;

import app.media.MediaDownload;

/**
 * Hears the end of a media download.
 */
public interface DownloadListener {
    void onDownloaded(MediaDownload download);

    void onAlreadyDownloaded(MediaDownload download);

    void onReady(MediaDownload download);

    void onFailed(MediaDownload download);
}
