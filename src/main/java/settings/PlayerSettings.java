package settings;

/**
 * The user's settings for the audio player.
 */
public class PlayerSettings {
}
