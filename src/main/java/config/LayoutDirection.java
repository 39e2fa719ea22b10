/*
 * Maps layout direction text to a setting. Two settings are fixed, and two are resolved later from
 * the language or the text.
 */
package config;

/**
 * The app layout direction setting: fixed left to right or right to left, or taken from the
 * interface language or from the text.
 */
public enum LayoutDirection
{
	LEFT_TO_RIGHT("ltr"),
	RIGHT_TO_LEFT("rtl"),
	FROM_INTERFACE_LANGUAGE("interface-language"),
	FROM_TEXT("text");

	private final String value;

	LayoutDirection(String value)
	{
		this.value = value;
	}

	public String getValue()
	{
		return value;
	}

	/**
	 * The direction setting whose value matches, ignoring case; null for a missing or unknown
	 * value.
	 */
	public static LayoutDirection fromValue(String value)
	{
		for (LayoutDirection item : values())
		{
			// The match ignores case, so "RTL" gives RIGHT_TO_LEFT; null input matches nothing.
			if (item.value.equalsIgnoreCase(value))
				return item;
		}
		return null;
	}
}
