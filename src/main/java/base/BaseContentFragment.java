/*
 * Base for pages that show HTML in a web view owned by a host found through the page id.
 * onCreateView looks up that host, enables JavaScript, applies the subclass's padding and routes
 * every link the page opens to handleAction. Only then does it call onInitialize for the subclass
 * to fill the page, so getContentView is set from that point on.
 */
package base;

import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.media.FragmentIds;
import app.pages.WebViewHost;
import app.platform.PermissionChecker;

/**
 * Base of the pages that show content in the host activity (the text and download pages): an HTML
 * page in a web view, whose links ("ITEM-3", "SELECT-ALL") come back to the page as actions.
 */
public abstract class BaseContentFragment extends FragmentIds {

	private WebViewHost contentView;

	public abstract int getPageId();

	/**
	 * A link the page opened, given by its target: the id of the element tapped.
	 */
	protected abstract void handleAction(String action);

	/**
	 * Fills the page once its view is made.
	 */
	protected abstract void onInitialize();

	/**
	 * The space around the page, in dp (left, top, right, bottom); none by default.
	 */
	protected Rect getContentPadding() {
		return new Rect();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The host is looked up by the id the subclass returns; getContentView returns null before
		// this runs.
		contentView = getPageSpec(getPageId());
		WebView view = contentView.getWebView();
		// Enabled before any content is loaded, so scripts in the page run.
		view.getSettings().setJavaScriptEnabled(true);
		Rect padding = getContentPadding();
		// Padding is given in dp and converted for this display; the default Rect is all zeros,
		// which means no padding.
		view.setPadding(dpToPx(padding.left), dpToPx(padding.top), dpToPx(padding.right), dpToPx(padding.bottom));
		view.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView v, String url) {
				// Only the last path segment is kept and decoded: a link ending in "/ITEM-3" gives
				// the action "ITEM-3".
				handleAction(decodeUrl(url.substring(url.lastIndexOf('/') + 1)));
				// Returning true stops the web view from loading the URL, so a link only triggers
				// an action.
				return true;
			}
		});
		// Called after the link handler is set, so links in the content the subclass loads are
		// handled from the start.
		onInitialize();
		return view;
	}

	protected WebViewHost getContentView() {
		return contentView;
	}

	protected PageHost getPageHost() {
		// The host activity must implement PageHost; otherwise this cast throws
		// ClassCastException.
		return (PageHost) getActivity();
	}

	protected PermissionChecker getPermissionChecker() {
		// A new checker on each call; no checker is kept by the fragment.
		return new PermissionChecker();
	}

	protected String localize(String key) {
		return translate(key);
	}
}
