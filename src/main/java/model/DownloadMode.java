/*
 * Names the audio download policies, each with the text getValue returns, such as
 * "automatic-if-wifi" for AUTOMATIC_IF_WIFI.
 */
package model;

/**
 * When audio is downloaded: after asking each time, automatically, or automatically on Wi-Fi only.
 */
public enum DownloadMode
{
	ALWAYS_PROMPT("always-prompt"),
	AUTOMATIC("automatic"),
	AUTOMATIC_IF_WIFI("automatic-if-wifi");

	private final String value;

	DownloadMode(String value)
	{
		this.value = value;
	}

	public String getValue()
	{
		return value;
	}
}
