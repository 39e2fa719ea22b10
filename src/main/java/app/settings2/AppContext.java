/*
 * The two builder types. Each has a lowercase value parsed from the definition and an uppercase
 * name returned by getName.
 */
package app.settings2;

/**
 * The builder program an app definition was made with (its "type"): SAB builds scripture apps, RAB
 * reading apps. Default settings differ between the two.
 */
public enum AppContext
{
	SAB("sab", "SAB"),
	RAB("rab", "RAB");

	private final String value;
	private final String name;

	AppContext(String value, String name)
	{
		this.value = value;
		this.name = name;
	}

	public String getName()
	{
		return name;
	}

	/**
	 * The context whose value matches, ignoring case; null for a missing or unknown value.
	 */
	public static AppContext fromValue(String value)
	{
		if (value != null)
		{
			for (AppContext context : values())
			{
				// Case-insensitive, so "RAB" and "rab" both give RAB. There is no fallback
				// constant, so unknown input gives null.
				if (context.value.equalsIgnoreCase(value))
					return context;
			}
		}
		return null;
	}
}
