/*
 * A base dialog for editing one settings-screen item, found by an index passed in its argument
 * bundle. createArguments builds that bundle, and getSettingItem reads the index back and looks it
 * up on the app host's settings screen. Subclasses then call saveValue, which writes to both
 * preference stores before notifying the listener.
 */
package o7;

import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import app.access.AccessApp;
import app.preferences.SettingItem;
import app.preferences.SettingsSink;

import g7.ActivityCallbacks;

/**
 * A dialog for changing one item of the settings screen, chosen by its index on the screen. The
 * new value is written under the item's key to the app preferences and to the app definition's
 * user preferences, and the listener is told.
 */
public abstract class SettingsPanel extends DialogFragment {

	/**
	 * Told when the value of a setting has been changed.
	 */
	public interface SettingChangeListener {
		void onSettingChanged(SettingItem setting);
	}

	/**
	 * The key of the int index in the argument bundle; getSettingItem reads it with -1 as the
	 * default.
	 */
	protected static final String ARG_SECTION_INDEX = "section-index";

	/**
	 * Optional; saveValue skips the notification when it is null.
	 */
	private ActivityCallbacks listener;

	protected static Bundle createArguments(int sectionIndex) {
		Bundle args = new Bundle();
		args.putInt(ARG_SECTION_INDEX, sectionIndex);
		return args;
	}

	public void setListener(ActivityCallbacks listener) {
		this.listener = listener;
	}

	protected AccessApp getApp() {
		// Casts the application context, so this throws ClassCastException unless the application
		// is an AccessApp; requireActivity throws if the dialog is not attached.
		return (AccessApp) requireActivity().getApplicationContext();
	}

	/**
	 * The settings-screen item this dialog changes; null when the index is not on the screen.
	 */
	protected SettingItem getSettingItem() {
		// A missing argument gives -1, which fails the range check below, as does an index past
		// the end of the screen list.
		int index = requireArguments().getInt(ARG_SECTION_INDEX, -1);
		SettingsSink items = getApp().getAppHost().getSettingsScreen();
		return (index >= 0 && index < items.size()) ? items.get(index) : null;
	}

	protected SharedPreferences getPreferences() {
		return getApp().getPreferences();
	}

	/**
	 * Stores the value under the item's key and tells the listener.
	 */
	protected void saveValue(SettingItem item, String value) {
		SharedPreferences.Editor editor = getPreferences().edit();
		editor.putString(item.getKey(), value);
		// apply writes to disk in the background, so the app definition's preferences below are
		// updated without waiting for that write.
		editor.apply();
		getApp().getAppHost().getContext().getPreferences().putString(item.getKey(), value);
		if (listener != null) {
			listener.onSettingChanged(item);
		}
	}
}
