/*
 * Hands out the one PlayerSettings instance given at construction; getSettings returns that same
 * object each time.
 */
package settings;

/**
 * Gives a player its settings.
 */
public class PlayerSettingsProvider {

	private final PlayerSettings settings;

	public PlayerSettingsProvider(PlayerSettings settings) {
		this.settings = settings;
	}

	public PlayerSettings getSettings() {
		return settings;
	}
}
