/*
 * Three page targets, and isPlain singles out PLAIN.
 */
package app.settings;

/**
 * The targets of pages: the app, web pages, or plain text.
 */
public enum ExportTarget {
	APP, HTML, PLAIN;

	public boolean isPlain() {
		return this == PLAIN;
	}
}
