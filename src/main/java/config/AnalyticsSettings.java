/*
 * Holds the analytics switches and the provider list, and turns the enabled flag into a platform
 * feature requirement. Because enabled starts false and shareUsageData starts true, analytics
 * stays off until setEnabled(true) is called.
 */
package config;

import app.util.FeatureList;
import app.util.FeatureListBuilder;

import c8.AnalyticsProviderList;

/**
 * The app's usage analytics: whether it is on, and whether usage data is shared by default.
 */
public class AnalyticsSettings
{
	private boolean enabled = false;
	private boolean shareUsageData = true;
	private final AnalyticsProviderList providers = new AnalyticsProviderList();

	public boolean isEnabled()
	{
		return enabled;
	}

	public void setEnabled(boolean value)
	{
		this.enabled = value;
	}

	/**
	 * Analytics can collect usage data only when it is enabled.
	 */
	public boolean isAvailable()
	{
		return enabled;
	}

	public AnalyticsProviderList getProviders()
	{
		return providers;
	}

	public boolean isShareUsageData()
	{
		return shareUsageData;
	}

	/**
	 * The platform feature analytics needs (it runs on Firebase); null when analytics is off.
	 */
	public FeatureList getFeature()
	{
		if (!enabled)
			return null;
		FeatureListBuilder builder = new FeatureListBuilder();
		// Ties analytics to FirebaseSupport.MIN_SDK, so raising that constant raises the level
		// this feature asks for.
		builder.addFeature(FirebaseSupport.MIN_SDK, "Analytics");
		return builder.build();
	}
}
