package app.history;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.bible.navigation.BibleNavigator;
import app.main.MainHost;
import app.media.FragmentIds;
import app.pages.WebViewHost;

import util.StringUtils;

/**
 * The history screen: the visited references, newest first, as an HTML page (HistoryRenderer);
 * a tapped entry ("I-<index>") opens its reference.
 */
public class HistoryFragment extends FragmentIds {

	private WebViewHost webView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		webView = getPageSpec(getTabId());
		WebView view = webView.getWebView();
		view.getSettings().setJavaScriptEnabled(true);
		view.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView v, String url) {
				onItemClicked(decodeUrl(url.substring(url.lastIndexOf('/') + 1)));
				return true;
			}
		});
		BibleNavigator navigator = getApp().getAppHost();
		webView.loadContent(new HistoryRenderer(navigator).renderHistory(navigator.getAudioQueue()));
		return view;
	}

	/**
	 * The key is the link the page opened, "I-<index>" with the entry's index in the history.
	 */
	protected void onItemClicked(String key) {
		if (key.startsWith("I-")) {
			AudioQueueStore history = getApp().getAppHost().getAudioQueue();
			BaseFragment item = (BaseFragment) history.get(StringUtils.toInt(key.substring(2)));
			((MainHost) getActivity()).openReference(item.getRequest());
		}
	}
}
