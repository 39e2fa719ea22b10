package app.pages;

import android.app.Activity;
import android.webkit.WebView;

/**
 * The web view that shows one HTML page of the app (such as settings or downloads), made for the
 * activity that shows it.
 */
public class WebViewHost {

    private final WebView webView;

    public WebViewHost(Activity activity) {
        this.webView = new WebView(activity);
    }

    public WebView getWebView() {
        return webView;
    }

    /**
     * Shows an HTML page. Relative links and files resolve against the app's assets, so a link
     * "I-4" arrives at the web view client as "file:///android_asset/I-4".
     */
    public void loadContent(String html) {
        webView.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "UTF-8", null);
    }

    /**
     * Runs a script in the page shown (JavaScript must be enabled in the web view's settings).
     */
    public void runScript(String script) {
        webView.evaluateJavascript(script, null);
    }

    /**
     * Empties the view, so the previous page is not shown while a new one loads.
     */
    public void clear() {
        webView.loadUrl("about:blank");
    }
}
