package app.player;

/**
 * The app-wide audio player, kept by the application so that one audio plays at a time.
 */
public class Player {
}
