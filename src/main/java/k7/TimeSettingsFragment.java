/*
 * Opens a TimePickerDialog for the setting item from SettingsPanel, reading the start time from
 * the preferences and saving the picked time through saveValue.
 */
package k7;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.text.format.DateFormat;

import androidx.annotation.NonNull;

import app.preferences.SettingItem;

import o7.SettingsPanel;

import java.util.Locale;

/**
 * A time picker for a time setting. The time is stored as "HH:mm"; the stored time, else the
 * item's default, is shown first (12:00 when neither can be read).
 */
public class TimeSettingsFragment extends SettingsPanel {

	public static TimeSettingsFragment newInstance(int sectionIndex) {
		TimeSettingsFragment fragment = new TimeSettingsFragment();
		fragment.setArguments(createArguments(sectionIndex));
		return fragment;
	}

	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final SettingItem item = getSettingItem();
		int hour = 12;
		int minute = 0;
		if (item != null) {
			String current = getPreferences().getString(item.getKey(), item.getDefaultValue());
			// Only a value with exactly one colon is parsed; "7" or "7:30:00" keeps 12:00.
			String[] parts = current != null ? current.split(":") : new String[0];
			if (parts.length == 2) {
				try {
					// If the minute fails to parse, the hour already read is kept, so "8:xx"
					// starts at 8:00.
					hour = Integer.parseInt(parts[0].trim());
					minute = Integer.parseInt(parts[1].trim());
				} catch (NumberFormatException e) {
					// keeps 12:00
				}
			}
		}
		// The picker shows 24-hour time only when the device is set to it, while the stored value
		// is always 24-hour.
		return new TimePickerDialog(requireContext(), (view, hourOfDay, minuteOfHour) -> {
			if (item != null) {
				// Locale.US keeps the digits ASCII, and %02d pads them, so 7:05 is stored as
				// "07:05".
				saveValue(item, String.format(Locale.US, "%02d:%02d", hourOfDay, minuteOfHour));
			}
		}, hour, minute, DateFormat.is24HourFormat(requireContext()));
	}
}
