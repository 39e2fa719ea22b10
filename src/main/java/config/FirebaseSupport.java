/*
 * Holds the Firebase API key and the Firebase feature settings.
 */
package config;

import core.AppConfig;

/**
 * Whether the app uses Firebase services, and the lowest Android SDK level they run on.
 */
public class FirebaseSupport
{
	/**
	 * AnalyticsSettings.getFeature passes this value as the minimum SDK level for the Analytics
	 * feature.
	 */
	public static final int MIN_SDK = 21;

	private final boolean enabled = false;
	private String apiKey;
	private final AppConfig config = new AppConfig();

	public boolean isEnabled()
	{
		return enabled;
	}

	public void setApiKey(String value)
	{
		this.apiKey = value;
	}

	/**
	 * The Firebase features (features type="firebase").
	 */
	public AppConfig getConfig()
	{
		return config;
	}
}
