package config;

/**
 * Descriptive information about the app; its name may hold %placeholders%.
 */
public class AppInfo
{
	private String name = "";

	public String getName()
	{
		return name;
	}

	public void setName(String value)
	{
		this.name = value;
	}
}
