/*
 * Exposes one switch, read through isEnabled, with no setter.
 */
package config;

/**
 * Whether pages are shown with GeckoView instead of the system web view.
 */
public class GeckoSettings
{
	private final boolean enabled = false;

	public boolean isEnabled()
	{
		return enabled;
	}
}
