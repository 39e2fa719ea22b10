/*
 * Maps each repeat mode to its stored id text, and maps the id back to the mode in fromId by
 * scanning all the values.
 */
package app.playback;

/**
 * What audio playback does at the end: stop at the end of the page, go on to the next page,
 * repeat the page or repeat the selected verses. The id is the value stored under "repeat-mode".
 */
public enum RepeatMode {
	REPEAT_OFF_STOP_AT_END_OF_PAGE("repeat-off-stop-at-end-of-page"),
	REPEAT_OFF_CONTINUE_TO_NEXT_PAGE("repeat-off-continue-to-next-page"),
	REPEAT_PAGE("repeat-page"),
	REPEAT_SELECTION("repeat-selection");

	private final String id;

	RepeatMode(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	/**
	 * The mode with this id, or null for a null or unknown id.
	 */
	public static RepeatMode fromId(String id) {
		for (RepeatMode mode : values()) {
			// Ids are compared exactly, case included, so "Repeat-Page" finds no mode.
			if (mode.id.equals(id)) {
				return mode;
			}
		}
		return null;
	}
}
