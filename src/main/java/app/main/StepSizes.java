/*
 * Two fixed rewind steps in milliseconds, 10 seconds and 5 seconds.
 */
package app.main;

/**
 * The steps in ms that the audio rewinds by: a long step deep into a track, a short one near
 * its start.
 */
public class StepSizes {
    public static final int longStep = 10000;
    public static final int shortStep = 5000;
}
