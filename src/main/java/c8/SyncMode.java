/*
 * Maps sync option text for audio or video to a constant through each constant's value string.
 */
package c8;

/**
 * How audio or video files are synchronised when publishing (sync_options audio, video).
 */
public enum SyncMode {
	;

	private final String value;

	SyncMode(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	/**
	 * The constant whose value matches, ignoring case; null for a missing or unknown value.
	 */
	public static SyncMode fromValue(String value) {
		// The match ignores case, and null or unknown text gives null rather than an exception.
		for (SyncMode item : values()) {
			if (item.value.equalsIgnoreCase(value)) {
				return item;
			}
		}
		return null;
	}
}
