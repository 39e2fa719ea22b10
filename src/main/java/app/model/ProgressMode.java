/*
 * Names the two ways a message dialog's progress indicator behaves.
 */
package app.model;

/**
 * The progress a message dialog shows: a spinner with no end (INDETERMINATE) or a bar that
 * fills as values are set (DETERMINATE).
 */
public enum ProgressMode {
    INDETERMINATE,
    DETERMINATE
}
