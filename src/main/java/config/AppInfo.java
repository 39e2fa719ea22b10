/*
 * Exposes the app's name through a getter with no setter.
 */
package config;

/**
 * Descriptive information about the app; its name may hold %placeholders%.
 */
public class AppInfo
{
	private final String name = "";

	public String getName()
	{
		return name;
	}
}
