/*
 * Names the five states that audio playback can be in.
 */
package app.playback;

/**
 * The state of audio playback.
 */
public enum ActivityState {
	NO_AUDIO,
	OFF,
	PREPARING,
	PLAYING,
	PAUSED
}
