/*
 * Maps installLocation text to a constant; preferExternal is its one value.
 */
package config;

/**
 * Where Android installs the app (its manifest installLocation).
 */
public enum StorageLocation
{
	PREFER_EXTERNAL("preferExternal");

	private final String value;

	StorageLocation(String value)
	{
		this.value = value;
	}

	public String getValue()
	{
		return value;
	}

	/**
	 * The location whose value matches, ignoring case; null for a missing or unknown value.
	 */
	public static StorageLocation fromValue(String value)
	{
		for (StorageLocation location : values())
		{
			// The match ignores case, so "PREFEREXTERNAL" still gives PREFER_EXTERNAL; null gives
			// null.
			if (location.value.equalsIgnoreCase(value))
				return location;
		}
		return null;
	}
}
