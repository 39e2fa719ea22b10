/*
 * Three timing levels, from none to phrase, the finest.
 */
package app.media;

/**
 * How the phrase timings of a chapter time its audio: not at all, by verse or by phrase.
 */
public enum TimingMode {
    NONE,
    VERSE,
    PHRASE
}
