/*
 * Robolectric tests of the contents menu. Its page lists items as I-n links, and a tapped link
 * opens a nested screen or a reference in the reader. canOpenLink accepts only references to books
 * and collections the app has.
 */
package app.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import app.R;
import app.bible.navigation.ChapterRequest;
import app.main.MainActivity;
import app.main.ReaderScreen;

@RunWith(RobolectricTestRunner.class)
public class ContentsFragmentTest {

	@Test
	public void contentsPageListsTheItemsAndATappedItemOpensItsScreenOrReference() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		RoboMenu menu = new RoboMenu(activity);
		// The menu must be created before its contents item can be checked as visible.
		activity.onCreateOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.menu_contents).isVisible());

		assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_contents)));
		ShadowLooper.idleMainLooper();
		ViewGroup root = (ViewGroup) activity.getSupportFragmentManager().findFragmentByTag("Fragment-Contents").getView();
		// The page's web view is the first child of the contents layout.
		WebView webView = (WebView) ((ViewGroup) root.findViewById(R.id.contents_layout)).getChildAt(0);
		ShadowWebView page = shadowOf(webView);
		String html = page.getLastLoadDataWithBaseURL().data;
		assertTrue(html, html.contains("<a href=\"I-0\">Ruth</a>") && html.contains("<a href=\"I-1\">Jonah</a>")
				&& html.contains("<a href=\"I-2\">About this app</a>"));

		// a screen item shows that screen; its first item has an audio clip
		page.getWebViewClient().shouldOverrideUrlLoading(webView, "file:///android_asset/I-1");
		html = page.getLastLoadDataWithBaseURL().data;
		assertTrue(html, html.contains("<a href=\"I-1\">Jonah's prayer</a>") && html.contains("href=\"A-0\""));

		// a reference item opens its reference in the reader, and the history records it
		page.getWebViewClient().shouldOverrideUrlLoading(webView, "file:///android_asset/I-1");
		assertEquals(new ChapterRequest("C01", "JON", 2),
				activity.getBibleNavigator().getAudioQueue().lastEntry().getRequest());
		// Idling lets the reader show the opened chapter before its page is read.
		ShadowLooper.idleMainLooper();
		assertTrue(ReaderScreen.shownPage(activity).contains("Then Jonah prayed to the Lord his God"));
	}

	@Test
	public void onlyReferencesToBooksOfTheAppCanBeOpened() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Both a collection-qualified reference and a book-only reference are accepted.
		assertTrue(activity.canOpenLink("C01.RUT.1"));
		assertTrue(activity.canOpenLink("JON.2"));
		// GEN is not a book of C01 and C09 is not a collection, so both are refused.
		assertFalse(activity.canOpenLink("C01.GEN.1"));
		assertFalse(activity.canOpenLink("C09.RUT.1"));
	}
}
