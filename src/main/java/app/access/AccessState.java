/*
 * Answers the questions a reader page asks about its screen: whether the activity is going away,
 * the theme colours, the host's read-only flag, and the display choices. The display choices are
 * read from the user preferences on each call, so a change is seen on the next call.
 */
package app.access;

import android.app.Activity;

import app.settings2.AppHost;
import app.settings2.AppSettings;
import config.UserPreferences;

/**
 * The state of the screen a reader page is shown in: whether its activity is closing, the
 * definition's colours in the current theme, whether the app is read-only, and the display
 * choices the user made (kept in the user preferences).
 */
public class AccessState {

	private final Activity activity;
	private final AppHost host;
	private final AppSettings settings;

	public AccessState(Activity activity, AppHost host) {
		this.activity = activity;
		this.host = host;
		// The settings are taken from the host once here; all later getters read through this
		// reference.
		this.settings = host.getContext();
	}

	public boolean isClosing() {
		// A missing activity counts as closing, so callers skip work on a screen that is gone.
		return activity == null || activity.isFinishing();
	}

	/**
	 * The colour PrimaryColor of the current theme.
	 */
	public int getPrimaryColor() {
		// The colour is looked up by name in the definition's colour set, for the theme in effect
		// at the time of the call.
		return settings.getColorSet().getColor("PrimaryColor", settings.getTheme());
	}

	/**
	 * The colour SecondaryColor of the current theme; 0 when the definition has none.
	 */
	public int getSecondaryColor() {
		return settings.getColorSet().getColor("SecondaryColor", settings.getTheme());
	}

	public boolean isReadOnly() {
		return host.isReadOnly();
	}

	/**
	 * The display mode the user picked (setting display-mode); 0 until one is picked.
	 */
	public int getDisplayMode() {
		return getPreferences().getInt("display-mode", 0);
	}

	/**
	 * The text size the user picked (setting text-size); 0 until one is picked.
	 */
	public int getTextSize() {
		return getPreferences().getInt("text-size", 0);
	}

	/**
	 * The colour scheme the user picked (setting color-scheme); 0 until one is picked.
	 */
	public int getColorScheme() {
		return getPreferences().getInt("color-scheme", 0);
	}

	public boolean isCompactMode() {
		return getPreferences().getBoolean("compact-mode", false);
	}

	public boolean isFullScreen() {
		return getPreferences().getBoolean("full-screen", false);
	}

	private UserPreferences getPreferences() {
		return settings.getPreferences();
	}
}
