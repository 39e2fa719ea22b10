/*
 * Owns one GeckoSettings, created with this object and returned by reference.
 */
package config;

/**
 * The web view the app shows its pages in; GeckoView can replace the system web view.
 */
public class WebViewSettings
{
	private final GeckoSettings gecko = new GeckoSettings();

	public GeckoSettings getGecko()
	{
		return gecko;
	}
}
