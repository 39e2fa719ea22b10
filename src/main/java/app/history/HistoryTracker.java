/*
 * A single on/off flag for keeping history; it stays off until setEnabled(true) is called.
 */
package app.history;

/**
 * Whether the reader keeps a history of the places visited.
 */
public class HistoryTracker {

	private boolean enabled = false;

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
}
