package core;

/**
 * Size of the audio play button.
 */
public enum PlayButtonSize {
	NORMAL("normal");

	private final String value;

	PlayButtonSize(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
