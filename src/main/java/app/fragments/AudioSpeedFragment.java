/*
 * Shows a settings page holding only the session's "audio-speed" item, then prepareScreen removes
 * that item when ActionListener reports speed changes unsupported, which leaves the page empty.
 */
package app.fragments;

import media.ActionListener;
import app.preferences.SettingItem;
import app.preferences.SettingsSink;
import app.media.SettingsFragment;

public class AudioSpeedFragment extends SettingsFragment {

	// The page: the settings list limited to the audio speed item, made once
	private SettingsSink items;

	@Override
	protected SettingsSink getItems() {
		// The list is built on the first call only, so prepareScreen and later callers share one
		// list and the removal stays in effect.
		if (items == null) {
			items = new SettingsSink();
			for (SettingItem item : getSession().getSettingsScreen()) {
				if (item.getKey().equals("audio-speed")) {
					items.add(item);
				}
			}
		}
		return items;
	}

	@Override
	protected void prepareScreen() {

		SettingsSink tree = getItems();

		if (ActionListener.isSpeedSupported() == false) {
			tree.remove("audio-speed");
		}
	}
}
