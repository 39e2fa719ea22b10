/*
 * Maps each access method to its lower-case string, and maps a string back to its method.
 */
package media;

/**
 * How a media source's files are reached: streamed from the network or downloaded first.
 */
public enum AccessMethod
{
	STREAM("stream"),
	DOWNLOAD("download");

	private final String value;

	AccessMethod(String value)
	{
		this.value = value;
	}

	public String getValue()
	{
		return value;
	}

	/**
	 * The method whose value matches; null when none does.
	 */
	public static AccessMethod fromValue(String value)
	{
		for (AccessMethod method : values())
		{
			// The match is exact and case-sensitive; "Stream" or null finds nothing and gives
			// null.
			if (method.value.equals(value))
				return method;
		}
		return null;
	}
}
