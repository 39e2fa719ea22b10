/*
 * Holds whether a media folder path is in use, and the path itself; a new setting starts disabled
 * with an empty path.
 */
package model;

/**
 * A media folder setting (audio or video): when enabled, the files are looked for in the given
 * folder path.
 */
public class AudioPathSetting {

	private boolean enabled = false;
	private String path = "";

	public boolean isEnabled () {
		return enabled;
	}

	public String getPath () {
		return path;
	}

	public void setPath (String path) {
		this.path = path;
	}
}
