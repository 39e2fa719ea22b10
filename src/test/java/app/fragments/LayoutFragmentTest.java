/*
 * Opens the layout page from the menu and checks that it offers one WebView per layout, each
 * listing the collections in its panes. It then picks books by simulated link taps and reads the
 * choice back from the navigator's session layout and selected books. The tap helper does not idle
 * the looper, so the HTML and navigator changes checked right after a tap happen synchronously.
 * The reader's pagers are counted only after the back stack is popped and the looper idled.
 */
package app.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.webkit.WebView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;

import app.R;
import app.bible.navigation.BibleNavigator;
import app.main.MainActivity;
import app.main.ReaderScreen;
import app.render.LayoutMode;

@RunWith(RobolectricTestRunner.class)
public class LayoutFragmentTest {

	private static String html(WebView page) {
		return shadowOf(page).getLastLoadDataWithBaseURL().data;
	}

	/**
	 * Passing the element's id as the URL has the same effect as following that link in the page.
	 */
	private static void tap(WebView page, String link) {
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "file:///android_asset/" + link);
	}

	@Test
	public void layoutPageListsTheBooksOfEachLayoutAndAppliesTheChoice() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		BibleNavigator navigator = activity.getBibleNavigator();
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.menu_layout).isVisible());

		assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_layout)));
		ShadowLooper.idleMainLooper();
		// The fragment's root holds a container whose children are the layout pages, one WebView
		// each.
		ViewGroup pages = (ViewGroup) ((ViewGroup) activity.getSupportFragmentManager()
				.findFragmentByTag("Fragment-Layout").getView()).getChildAt(0);
		// verse by verse is turned off in the sample definition
		assertEquals(2, pages.getChildCount());
		WebView single = (WebView) pages.getChildAt(0);
		WebView two = (WebView) pages.getChildAt(1);
		assertTrue(html(single).contains("Single pane"));
		assertTrue(html(single), html(single).contains("Sample Bible") && html(single).contains("Plain Wording"));
		assertTrue(html(two).contains("Two panes"));
		assertTrue(html(two).indexOf("Sample Bible") < html(two).indexOf("Plain Wording"));

		// a pane lists the books for it; the chosen one goes into that pane
		tap(two, "I-1");
		// I-1 in the two-pane page opens the book list for the second pane, which replaces the
		// layout summary; bc1 is an entry of that list.
		assertTrue(html(two).contains("id=\"bc1\"") && !html(two).contains("Two panes"));
		// I-0 in the book list picks its first book for the pane, which leaves both panes on C01
		// and switches the layout to two panes.
		tap(two, "I-0");
		assertEquals(LayoutMode.TWO_PANE, navigator.getSession().getLayout());
		assertEquals(Arrays.asList(navigator.findBook("C01"), navigator.findBook("C01")), navigator.getSelectedBooks());
		assertTrue(html(two).contains("Two panes"));
		// back in the reader, each pane has its pager
		activity.getSupportFragmentManager().popBackStackImmediate();
		ShadowLooper.idleMainLooper();
		assertEquals(2, ReaderScreen.pagers(ReaderScreen.reader(activity).getView()).size());
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_layout));
		ShadowLooper.idleMainLooper();
		// The layout fragment is shown anew from the menu, so its single-pane page is looked up
		// again rather than reused.
		single = (WebView) ((ViewGroup) ((ViewGroup) activity.getSupportFragmentManager()
				.findFragmentByTag("Fragment-Layout").getView()).getChildAt(0)).getChildAt(0);

		// In the single-pane page, I-1 chooses the second collection directly, with no book list
		// in between.
		tap(single, "I-1");
		assertEquals(LayoutMode.SINGLE_PANE, navigator.getSession().getLayout());
		assertEquals(Arrays.asList(navigator.findBook("C02")), navigator.getSelectedBooks());
	}
}
