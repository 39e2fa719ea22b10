/*
 * Decides by selector prefix whether a style rule is left out.
 */
package common;

/**
 * Which rules of the app's style sheet are left out of a page's styles.
 */
public class CssFilter {

	/**
	 * True for the rules of the app's interface ("ui.background", "ui.pwa" ...): they hold
	 * settings of the app's views, not styles of the page.
	 */
	public static boolean isExcluded(String selector) {
		// The prefix check is case-sensitive, so "UI.x" is kept, and a null selector is kept too.
		return selector != null && selector.startsWith("ui.");
	}
}
