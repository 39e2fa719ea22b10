package settings;

/**
 * Gives a player its settings.
 */
public class PlayerSettingsProvider {
}
