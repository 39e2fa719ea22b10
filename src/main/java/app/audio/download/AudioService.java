package app.audio.download;

/**
 * The app's background audio service; the reader only holds it, so it has no members yet.
 */
public class AudioService {
}
