/*
 * Carries a media request to its searcher and VideoCallback. Four fields are fixed at
 * construction, and one optional completion callback can be set later. Whether that callback is
 * set decides isRecoverable, and getCompletion wraps it as a Runnable.
 */
package app.player;

import app.common.MediaFile;

import config.MediaType;

import media.ContentSource;

import views.CompletionCallback;

/**
 * A request to find or open one media file: its id (so that only the latest search of a kind is
 * answered), the kind of media, the source it comes from and the file.
 */
public class MediaEvent {

    private final int requestId;
    private final MediaType kind;
    private final ContentSource source;
    private final MediaFile mediaFile;
    private CompletionCallback callback;

    public MediaEvent(int requestId, MediaType kind, ContentSource source, MediaFile mediaFile) {
        this.requestId = requestId;
        this.kind = kind;
        this.source = source;
        this.mediaFile = mediaFile;
    }

    public int getId() {
        return requestId;
    }

    /**
     * Returns the same request id as getId.
     */
    public int getIndex() {
        return requestId;
    }

    public MediaType getKind() {
        return kind;
    }

    public ContentSource getSource() {
        return source;
    }

    public MediaFile getFile() {
        return mediaFile;
    }

    public boolean hasCallback() {
        return callback != null;
    }

    public CompletionCallback getCallback() {
        return callback;
    }

    /**
     * Can be replaced, or cleared with null, at any time. isRecoverable and getCompletion use
     * whatever value is set when they run.
     */
    public void setCallback(CompletionCallback callback) {
        this.callback = callback;
    }

    /**
     * A missing file can be passed over when something waits to run after it.
     */
    public boolean isRecoverable() {
        return hasCallback();
    }

    /**
     * Runs what waits for the file.
     */
    public Runnable getCompletion() {
        return new Runnable() {
            @Override
            public void run() {
                // callback is read when the Runnable runs, not when it is made, so a later
                // setCallback changes what gets called.
                callback.onComplete();
            }
        };
    }
}
