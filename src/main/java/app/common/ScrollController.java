/*
 * Lets a caller set how long a pager scroll lasts, as an int duration.
 */
package app.common;

/**
 * Controls how long a pager scroll takes.
 */
public interface ScrollController {
    void setDuration(int duration);
}
