package webview;

/**
 * What a page's web view reports to its screen: a link that the user tapped.
 */
public interface WebViewCallbacks {

	/**
	 * The link's target without the page's base address, such as "R-3".
	 */
	void onLinkClicked(String ref);
}
