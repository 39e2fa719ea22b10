/*
 * Wraps a WebView so a screen can show generated HTML and act on taps without the page navigating
 * away. The screen calls initialize and the setup methods, sets its callbacks, then loads content
 * and runs scripts. release drops the callbacks before destroying the view.
 */
package views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * A web view that shows one HTML page of a screen and hands the links tapped in it, and the end
 * of loading, to the screen's WebViewCallbacks.
 */
public class WebViewHost extends WebView {

	/**
	 * Null before setCallbacks and again after release; events arriving then are dropped.
	 */
	private WebViewCallbacks callbacks;

	public WebViewHost(Context context) {
		super(context);
	}

	/**
	 * Links stay in the app: the target after the base address ("I-2" of
	 * "file:///android_asset/I-2") goes to the callbacks.
	 */
	public void initialize() {
		setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (callbacks != null) {
					// A URL with no slash passes whole, since lastIndexOf returns -1 and the
					// substring starts at 0.
					callbacks.onLinkClicked(url.substring(url.lastIndexOf('/') + 1));
				}
				// True for every link, so the view never navigates itself, even when no callbacks
				// are set.
				return true;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				if (callbacks != null) {
					callbacks.onPageLoaded();
				}
			}
		});
	}

	@SuppressLint("SetJavaScriptEnabled")
	public void applySettings() {
		getSettings().setJavaScriptEnabled(true);
	}

	public void setupChromeClient() {
		setWebChromeClient(new WebChromeClient());
	}

	/**
	 * A long press selects no text.
	 */
	public void disableSelection() {
		setLongClickable(false);
		// Consuming the long press keeps the default text selection from starting.
		setOnLongClickListener(v -> true);
	}

	/**
	 * Runs a script in the page shown, such as "addSearchResult(...)".
	 */
	public void runScript(String script) {
		evaluateJavascript(script, null);
	}

	public void setCallbacks(WebViewCallbacks callbacks) {
		this.callbacks = callbacks;
	}

	/**
	 * Shows an HTML page; relative links and files resolve against the app's assets.
	 */
	public void loadContent(String html) {
		// Relative links such as "I-2" resolve under this base, and the link handler then strips
		// that base back off.
		loadDataWithBaseURL("file:///android_asset/", html, "text/html", "UTF-8", null);
	}

	public void release() {
		callbacks = null;
		destroy();
	}
}
