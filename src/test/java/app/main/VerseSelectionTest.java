package app.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import app.R;

/**
 * Verses selected by tapping them on the reader's page, and what the text-select bar and the
 * share menu do with them.
 */
@RunWith(RobolectricTestRunner.class)
public class VerseSelectionTest {

	private MainActivity activity;

	@Before
	public void openApp() {
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		ShadowLooper.idleMainLooper();
	}

	/** Taps the verses of the first page, once it is loaded, as the page's script reports a tap. */
	static void tap(MainActivity activity, String... verses) {
		WebView page = ReaderScreen.page(activity, 0, 0);
		shadowOf(page).getWebViewClient().onPageFinished(page, "file:///android_asset/");
		for (String verse : verses) {
			shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "file:///android_asset/SELECT-" + verse);
		}
		ShadowLooper.idleMainLooper();
	}

	/** The shown button of the reader with the icon. */
	static ImageButton button(View view, int icon) {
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

	@Test
	public void twoSelectedVersesAreSharedWithTheirTextAndReference() {
		tap(activity, "1", "2");
		assertNotNull(button(ReaderScreen.reader(activity).getView(), R.drawable.ic_highlight));

		ReaderScreen.reader(activity).onMenuItemSelected(100);
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("In the days when the judges ruled, there was a famine in the land."
				+ " A man of Bethlehem went to live in the country of Moab with his wife and two sons.\nRuth 1:1-2",
				send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void aHighlightedVerseIsStillHighlightedWhenTheAppStartsAgain() {
		tap(activity, "2");
		View reader = ReaderScreen.reader(activity).getView();
		button(reader, R.drawable.ic_highlight).performClick();
		reader.findViewWithTag(2).performClick();
		assertNull(button(reader, R.drawable.ic_highlight));

		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		ShadowLooper.idleMainLooper();
		String html = ReaderScreen.shownPage(activity);
		assertTrue(html, html.contains("<div id=\"2\" class=\"txs seltxt hlp2\">"));
		assertTrue(html, html.contains("<span id=\"bookmarks2\"></span>"));
	}

	@Test
	public void aBookmarkedVerseShowsItsIcon() {
		tap(activity, "3");
		button(ReaderScreen.reader(activity).getView(), R.drawable.ic_bookmark).performClick();
		ShadowLooper.idleMainLooper();
		String html = ReaderScreen.shownPage(activity);
		assertTrue(html, html.contains("<span id=\"bookmarks3\"><span id=\"bookmark0\"><a href=\"B-0\"><img src=\"ic_bookmark_24_red.png\""));
	}
}
