package app.fragments;

import media.ActionListener;
import prefs.SettingsSink;
import settings.BaseSettingsFragment;

public class AudioSpeedFragment extends BaseSettingsFragment {

	@Override
	protected void configureOptions() {

		SettingsSink tree = getSettingsSink();

		// Speed settings are removed when ActionListener reports playback speed is unsupported.
		if (ActionListener.isSupported() == false) {
			tree.remove("audio-speed");
		}
	}
}
