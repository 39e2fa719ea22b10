/*
 * Builds the share text from the AppHost's app name and package name and sends it through an
 * ACTION_SEND chooser. refresh rewrites the shown text whenever the view exists.
 */
package k7;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.R;
import app.access.AccessApp;
import app.settings2.AppHost;

/**
 * The share screen: shares a link to the app in the Play store through the apps that take text.
 */
public class ShareFragment extends Fragment {

	private View rootView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_share, container, false);
		rootView.findViewById(R.id.share_button).setOnClickListener(v -> shareApp());
		refresh();
		return rootView;
	}

	/**
	 * Shows the text to share again, as the app definition now gives it.
	 */
	public void refresh() {
		// Before onCreateView there is no view and refresh does nothing; onCreateView calls it
		// once the view exists.
		if (rootView != null) {
			TextView text = rootView.findViewById(R.id.share_text);
			text.setText(getShareText());
		}
	}

	private String getShareText() {
		AppHost host = ((AccessApp) requireActivity().getApplicationContext()).getAppHost();
		// The store link goes on a second line, after the app name.
		return host.getAppName() + "\nhttps://play.google.com/store/apps/details?id=" +
				host.getPackageName();
	}

	private void shareApp() {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, getShareText());
		// A null chooser title leaves the system's default title.
		startActivity(Intent.createChooser(intent, null));
	}
}
