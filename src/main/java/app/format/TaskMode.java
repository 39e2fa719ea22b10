/*
 * Task modes for formatting; only the multiple-tasks mode is defined.
 */
package app.format;

/**
 * Whether formatting runs as one task or several.
 */
public enum TaskMode {
	MULTIPLE_TASKS
}
