/*
 * Stores every setting as a string in a HashMap and parses it on read, so a value written by
 * putInt can be read back with getString or getFloat. The readers never throw on bad text; they
 * fall back to false, to the given default, or to 0.
 */
package config;

import java.util.HashMap;
import java.util.Map;

/**
 * The values the user chose on the settings screen, by setting key.
 */
public class UserPreferences
{
	private final Map<String, String> values = new HashMap<>();

	/**
	 * True only when the stored value is "true"; a missing key gives false.
	 */
	public boolean getBoolean(String key)
	{
		// parseBoolean ignores case and treats null as false, so "TRUE" gives true and a missing
		// key gives false.
		return Boolean.parseBoolean(values.get(key));
	}

	/**
	 * The stored value read as true or false; the default when the key is not stored.
	 */
	public boolean getBoolean(String key, boolean defaultValue)
	{
		String value = values.get(key);
		return value != null ? Boolean.parseBoolean(value) : defaultValue;
	}

	/**
	 * The stored value read as a number; the default when the key is not stored or not a number.
	 */
	public int getInt(String key, int defaultValue)
	{
		try
		{
			String value = values.get(key);
			// The value is trimmed first, so " 12 " gives 12, while "12a" throws inside and
			// returns the default.
			return value != null ? Integer.parseInt(value.trim()) : defaultValue;
		}
		catch (NumberFormatException e)
		{
			return defaultValue;
		}
	}

	public void putInt(String key, int value)
	{
		values.put(key, Integer.toString(value));
	}

	public void remove(String key)
	{
		values.remove(key);
	}

	public String getString(String key, String defaultValue)
	{
		String value = values.get(key);
		return value != null ? value : defaultValue;
	}

	public void putString(String key, String value)
	{
		values.put(key, value);
	}

	/**
	 * The stored value read as a number; 0 when the key is not stored or not a number.
	 */
	public float getFloat(String key)
	{
		try
		{
			String value = values.get(key);
			return value != null ? Float.parseFloat(value.trim()) : 0f;
		}
		catch (NumberFormatException e)
		{
			return 0f;
		}
	}
}
