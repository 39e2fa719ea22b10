/*
 * Static helpers that tests use to reach into MainActivity's reader. They find the reader fragment
 * by tag and a chapter page by its pane and position arguments. Pagers, icon buttons and views of
 * a type are found by depth-first walks of a view tree. A page's HTML is read from the last
 * loadDataWithBaseURL call that the WebView shadow recorded. select acts as the page's script by
 * calling the page's WebViewClient directly.
 */
package app.main;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowLooper;

import app.fragments.AudioFragment;
import app.fragments.ChapterFragment;

/**
 * The reader that MainActivity shows, its pagers and the HTML of its pages.
 */
public final class ReaderScreen {

	private ReaderScreen() {
	}

	public static AudioFragment reader(MainActivity activity) {
		// Null when no reader fragment exists, as when an expiry that stops the app keeps it from
		// being built.
		return (AudioFragment) activity.getSupportFragmentManager().findFragmentByTag("Fragment-Reader");
	}

	/**
	 * The page at the position of the pane's pager (0 the first pane, 1 the second).
	 */
	public static WebView page(MainActivity activity, int pane, int position) {
		// Only ChapterFragments whose pane and position arguments both match count, and a page's
		// view is its WebView.
		for (Fragment child : reader(activity).getChildFragmentManager().getFragments()) {
			if (child instanceof ChapterFragment && child.requireArguments().getInt("pane") == pane
					&& child.requireArguments().getInt("position") == position) {
				return (WebView) child.getView();
			}
		}
		throw new AssertionError("no page at " + position + " in pane " + pane);
	}

	/**
	 * The HTML of the page the first pane shows.
	 */
	public static String shownPage(MainActivity activity) {
		// The first pager in layout order is taken as the first pane's, and its current item picks
		// the page.
		return html(page(activity, 0, pagers(reader(activity).getView()).get(0).getCurrentItem()));
	}

	public static String html(WebView view) {
		// Returns only the data of the most recent load, so a page that was loaded twice shows its
		// later HTML.
		return shadowOf(view).getLastLoadDataWithBaseURL().data;
	}

	/**
	 * The pagers of the view, in layout order.
	 */
	public static List<ViewPager> pagers(View view) {
		List<ViewPager> found = new ArrayList<>();
		if (view instanceof ViewPager) {
			found.add((ViewPager) view);
		}
		// The loop's instanceof check ends the walk at leaf views; each view comes before its
		// children, which gives layout order.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			found.addAll(pagers(((ViewGroup) view).getChildAt(i)));
		}
		return found;
	}

	/**
	 * Taps the verses of the first pane's first page, once it is loaded, as the page's script
	 * reports a tap.
	 */
	public static void select(MainActivity activity, String... verses) {
		WebView page = page(activity, 0, 0);
		// Calling onPageFinished first marks the page as loaded before any tap is delivered.
		shadowOf(page).getWebViewClient().onPageFinished(page, "file:///android_asset/");
		for (String verse : verses) {
			// Each verse reaches the client as a SELECT- address, as the page's script would send
			// it.
			shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "file:///android_asset/SELECT-" + verse);
		}
		ShadowLooper.idleMainLooper();
	}

	/**
	 * The shown button of the view with the icon, null when none is shown.
	 */
	public static ImageButton button(View view, int icon) {
		// Matches by the resource id the drawable was created from, and only among shown buttons,
		// so a hidden button with the same icon is skipped.
		if (view instanceof ImageButton && view.isShown() && ((ImageButton) view).getDrawable() != null
				&& shadowOf(((ImageButton) view).getDrawable()).getCreatedFromResId() == icon) {
			return (ImageButton) view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			ImageButton found = button(((ViewGroup) view).getChildAt(i), icon);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/**
	 * The first view of the type in the view's tree.
	 */
	public static <T extends View> T find(View view, Class<T> type) {
		// The view itself is checked before its children, so the outermost match in layout order
		// wins; null when the tree has none.
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			T found = find(((ViewGroup) view).getChildAt(i), type);
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
