/*
 * Renders the history from the navigator's audio queue store. On a tapped link it looks up the
 * entry by index in that same store and asks the main host to open its request.
 */
package app.history;

import app.bible.navigation.BibleNavigator;
import app.main.MainHost;
import app.media.BaseSettingsFragment;

import util.StringUtils;

/**
 * The history screen: the visited references, newest first, as an HTML page (HistoryRenderer);
 * a tapped entry ("I-<index>") opens its reference.
 */
public class HistoryFragment extends BaseSettingsFragment {

	@Override
	protected void loadScreen() {
		BibleNavigator navigator = getApp().getAppHost();
		getWebView().loadContent(new HistoryRenderer(navigator).renderHistory(navigator.getAudioQueue()));
	}

	/**
	 * The key is the link the page opened, "I-<index>" with the entry's index in the history.
	 */
	@Override
	protected void onPreferenceClicked(String key) {
		if (key.startsWith("I-")) {
			AudioQueueStore history = getApp().getAppHost().getAudioQueue();
			// The index is the one written into the rendered page, so the store must not change
			// order between rendering and the tap.
			BaseFragment item = (BaseFragment) history.get(StringUtils.toInt(key.substring(2)));
			((MainHost) getActivity()).openReference(item.getRequest());
		}
	}
}
