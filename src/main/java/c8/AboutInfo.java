/*
 * Holds the about page's text and whether it is shown; it is shown until setEnabled(false) is
 * called.
 */
package c8;

/**
 * The about page of the app (about): whether it is shown, and its text.
 */
public class AboutInfo {

	private boolean enabled = true;
	private String text;

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public void setText(String text) {
		this.text = text;
	}
}
