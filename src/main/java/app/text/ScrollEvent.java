/*
 * Carries one scroll of a text page as a fixed pair of the position before it and the position
 * after it.
 */
package app.text;

/**
 * A scroll of a text page, from one position to another.
 */
public class ScrollEvent {

    private final int oldPosition;
    private final int newPosition;

    public ScrollEvent(int oldPosition, int newPosition) {
        this.oldPosition = oldPosition;
        this.newPosition = newPosition;
    }

    public int getOldPosition() {
        return oldPosition;
    }

    public int getNewPosition() {
        return newPosition;
    }
}
