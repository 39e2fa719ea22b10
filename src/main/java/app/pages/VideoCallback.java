/*
 * Gives a media-file search four result callbacks. Each one receives the request it answers, so
 * the receiver can compare that request's id with its latest one.
 */
package app.pages;

import app.player.MediaEvent;

/**
 * Outcome of a media-file search: the file was found on the device, it can be downloaded, it can
 * be streamed, or it is missing.
 */
public interface VideoCallback {
    void onFound(MediaEvent request);

    void onFileReady(MediaEvent request);

    void onStreamReady(MediaEvent request);

    void onMissing(MediaEvent request);
}
