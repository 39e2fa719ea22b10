/*
 * Shows a single-choice list of the font families in the loaded app settings, with the family
 * given in the arguments checked. The chosen FontList entry is handed to the listener.
 */
package k7;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import app.access.AccessApp;
import app.fonts.FontList;
import app.fonts.FontSettings;

import g7.AppEventListener;

/**
 * The fonts of the app by family, the given one checked. Choosing one closes the list and tells
 * the listener the chosen font.
 */
public class FontChooserFragment extends DialogFragment {

	private static final String ARG_FAMILY = "font-family";

	private AppEventListener listener;

	public static FontChooserFragment newInstance(FontSettings fontOption) {
		FontChooserFragment fragment = new FontChooserFragment();
		Bundle args = new Bundle();
		// Only the family name goes into the arguments; a null settings object stores null, so no
		// row is checked.
		args.putString(ARG_FAMILY, fontOption != null ? fontOption.getFamily() : null);
		fragment.setArguments(args);
		return fragment;
	}

	public void setListener(AppEventListener listener) {
		this.listener = listener;
	}

	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AccessApp app = (AccessApp) requireActivity().getApplicationContext();
		final FontList fonts = app.getAppHost().getContext().getFonts();
		String current = requireArguments().getString(ARG_FAMILY);
		String[] families = new String[fonts.size()];
		int checked = -1;
		for (int i = 0; i < fonts.size(); i++) {
			families[i] = fonts.get(i).getFamily();
			// Matched by family name. With no match nothing is checked (-1), and with duplicate
			// names the last one is.
			if (families[i].equals(current)) {
				checked = i;
			}
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
		builder.setSingleChoiceItems(families, checked, (dialog, which) -> {
			dialog.dismiss();
			if (listener != null) {
				// which is the row position, and the rows were built in FontList order, so
				// fonts.get(which) is the font shown in that row.
				listener.onFontChosen(fonts.get(which));
			}
		});
		// Cancel only closes the list; the listener is not called.
		builder.setNegativeButton(android.R.string.cancel, null);
		return builder.create();
	}
}
