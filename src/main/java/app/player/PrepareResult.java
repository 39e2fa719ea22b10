/*
 * Two outcomes of preparing audio; anything but NONE reports a failure.
 */
package app.player;

/**
 * The outcome of preparing an audio file for playback; NONE means no failure.
 */
public enum PrepareResult {
    NONE,
    FILE_NOT_FOUND
}
