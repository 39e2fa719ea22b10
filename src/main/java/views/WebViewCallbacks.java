/*
 * The two events a screen implements; WebViewHost forwards them only while they are set.
 */
package views;

/**
 * What a WebViewHost tells its screen: a link tapped in the page and the page finished loading.
 */
public interface WebViewCallbacks {

	/**
	 * @param url the link's target as the page wrote it, such as "I-2".
	 */
	void onLinkClicked(String url);

	void onPageLoaded();
}
