package app.video;

/**
 * A download request for a video item.
 */
public class VideoItemEvent {
}
