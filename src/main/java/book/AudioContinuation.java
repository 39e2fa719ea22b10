/*
 * The two ways a page's audio can start: continuing from the previous page's audio, or playing its
 * own file.
 */
package book;

/**
 * How a page's audio follows the previous one.
 */
public enum AudioContinuation {
    CONTINUE_FROM_PREVIOUS, PLAY_FILE
}
