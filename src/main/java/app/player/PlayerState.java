package app.player;

/**
 * The state of a prepared player.
 */
public class PlayerState {
}
