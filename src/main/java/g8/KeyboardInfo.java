/*
 * Describes one keyboard: a fixed id, settable file, script file and space bar settings, and, as a
 * LinkedHashMap, its traits kept in insertion order.
 */
package g8;

import java.util.LinkedHashMap;

/**
 * A keyboard of the app (keyboard): its id, file and script file, space bar, and traits (name to
 * value, kept in this map).
 */
public class KeyboardInfo extends LinkedHashMap<String, String> {

	private final String id;
	private String file;
	private String scriptFile;
	private SpaceBarMode spaceBarMode;
	private String spaceBarText;

	public KeyboardInfo(String id) {
		this.id = id;
	}

	public void setFile(String file) {
		this.file = file;
	}

	public void setScriptFile(String scriptFile) {
		this.scriptFile = scriptFile;
	}

	public void setSpaceBarMode(SpaceBarMode spaceBarMode) {
		this.spaceBarMode = spaceBarMode;
	}

	public void setSpaceBarText(String spaceBarText) {
		this.spaceBarText = spaceBarText;
	}
}
