/*
 * Holds how a prepared player runs: driven by a timer or by a file, and the millisecond position
 * it starts from.
 */
package app.player;

/**
 * The state of a prepared player.
 */
public class PlayerState {

    private boolean timerBased;
    private long startOffset;

    /**
     * Set when a timer plays the page, which has no audio file.
     */
    public void setTimerBased(boolean timerBased) {
        this.timerBased = timerBased;
    }

    /**
     * The position (ms) the player starts at.
     */
    public void setStartOffset(long startOffset) {
        this.startOffset = startOffset;
    }
}
