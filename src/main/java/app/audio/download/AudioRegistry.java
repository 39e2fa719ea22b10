package app.audio.download;

/**
 * The app's record of the audio it knows of; the reader only holds it, so it has no members yet.
 */
public class AudioRegistry {
}
