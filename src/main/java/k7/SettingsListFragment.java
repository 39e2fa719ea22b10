/*
 * Builds a single-choice list dialog for the setting item that getSettingItem returns from the
 * SettingsPanel base. Labels are passed through Translator and the values are kept in a parallel
 * array.
 */
package k7;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import app.preferences.SettingItem;

import o7.SettingsPanel;

import util.Translator;

/**
 * The choices of a list setting, one of them checked: the stored value, else the item's default.
 * Choosing one stores its value and closes the list.
 */
public class SettingsListFragment extends SettingsPanel {

	public static SettingsListFragment newInstance(int sectionIndex) {
		SettingsListFragment fragment = new SettingsListFragment();
		fragment.setArguments(createArguments(sectionIndex));
		return fragment;
	}

	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final SettingItem item = getSettingItem();
		AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
		// With no item the dialog shows only the cancel button.
		if (item != null) {
			final String[] values = item.getEntryValues();
			String[] entries = item.getEntries();
			String[] labels = new String[entries.length];
			for (int i = 0; i < entries.length; i++) {
				labels[i] = Translator.INSTANCE.translate(entries[i]);
			}
			String current = getPreferences().getString(item.getKey(), item.getDefaultValue());
			int checked = -1;
			// With no match, such as a stored value that is no longer among the entry values,
			// nothing is checked (-1). With duplicate values the last one is checked.
			for (int i = 0; i < values.length; i++) {
				if (values[i].equals(current)) {
					checked = i;
				}
			}
			builder.setTitle(Translator.INSTANCE.translate(item.getTitle()));
			builder.setSingleChoiceItems(labels, checked, (dialog, which) -> {
				dialog.dismiss();
				// Guards against a label row with no value, since the two arrays come from the
				// item separately.
				if (which < values.length) {
					saveValue(item, values[which]);
				}
			});
		}
		builder.setNegativeButton(android.R.string.cancel, null);
		return builder.create();
	}
}
