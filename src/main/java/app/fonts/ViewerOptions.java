/*
 * Holds one flag saying whether the text viewer is an external web view; only a setter is defined.
 */
package app.fonts;

/**
 * Options of the text viewer (viewer): whether an external web view (Crosswalk, GeckoView) is used.
 */
public class ViewerOptions {

	private boolean externalViewer;

	public void setExternalViewer(boolean externalViewer) {
		this.externalViewer = externalViewer;
	}
}
