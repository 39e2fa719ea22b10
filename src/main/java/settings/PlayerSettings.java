/*
 * Reads the player's settings from the user preferences on each call.
 */
package settings;

import config.UserPreferences;

/**
 * The user's settings for the audio player.
 */
public class PlayerSettings {

	private final UserPreferences preferences;

	public PlayerSettings(UserPreferences preferences) {
		this.preferences = preferences;
	}

	/**
	 * The playback speed the user chose (preference audio-speed); 1 (as recorded) until one is
	 * chosen.
	 */
	public float getSpeed() {
		float speed = preferences.getFloat("audio-speed");
		// Zero, a negative value or NaN fails the check and gives 1, so a stored 0.5 stays 0.5 but
		// 0 or -1 gives 1.
		return speed > 0f ? speed : 1f;
	}
}
