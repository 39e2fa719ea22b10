package app.player;

import app.common.MediaFile;

import config.MediaType;

import media.ContentSource;

/**
 * A request to find or open one media file: its id (so that only the latest search of a kind is
 * answered), the kind of media, the source it comes from and the file.
 */
public class MediaEvent {

    private final int requestId;
    private final MediaType kind;
    private final ContentSource source;
    private final MediaFile mediaFile;

    public MediaEvent(int requestId, MediaType kind, ContentSource source, MediaFile mediaFile) {
        this.requestId = requestId;
        this.kind = kind;
        this.source = source;
        this.mediaFile = mediaFile;
    }

    public int getId() {
        return requestId;
    }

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
}
