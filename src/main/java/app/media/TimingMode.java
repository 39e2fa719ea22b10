package app.media;

/**
 * How the phrase timings of a chapter were made.
 */
public enum TimingMode {
    NONE
}
