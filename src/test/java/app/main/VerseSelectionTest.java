/*
 * Checks what follows when verses of Ruth 1 are selected on the reader's page. The select bar
 * appears, sharing gives a send intent with the verses' plain text and reference, a highlight and
 * a bookmark survive a new activity, and sharing audio yields a clip of the verses' time span.
 * Verses are selected through ReaderScreen.select with their ids, and select-bar buttons are found
 * by their icon drawable. The audio test polls the main looper while the cut finishes on another
 * thread, then runs ffprobe on the file, so that program must be on the path.
 */
package app.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.util.Scanner;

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

	@Test
	public void twoSelectedVersesAreSharedWithTheirPlainTextAndReference() {
		ReaderScreen.select(activity, "2", "3");
		// The highlight button is present only if the select bar appeared.
		assertNotNull(ReaderScreen.button(ReaderScreen.reader(activity).getView(), R.drawable.ic_highlight));

		// Selecting menu item 100 starts a chooser; the intent it wraps is the send intent checked
		// below.
		ReaderScreen.reader(activity).onMenuItemSelected(100);
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// Verse 3's character and word markup, and its notes, leave only the words the page shows
		assertEquals("A man of Bethlehem went to live in the country of Moab with his wife and two sons."
				+ " Naomi heard that the Lord had indeed given bread to his people, and she set out to go home."
				+ " cf. Jonah 2:1.\nRuth 1:2-3",
				send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void theSelectBarsButtonsShareItsRow() {
		// After layout, the bar and every button in its row must have a width, so no button is
		// squeezed out of the row.
		ReaderScreen.select(activity, "2");
		ViewGroup bar = (ViewGroup) ReaderScreen.button(ReaderScreen.reader(activity).getView(), R.drawable.ic_highlight).getParent();
		assertTrue(bar.getWidth() > 0);
		for (int i = 0; i < bar.getChildCount(); i++) {
			assertTrue(bar.getChildAt(i).getWidth() > 0);
		}
	}

	@Test
	public void aVerseHighlightedAndBookmarkedShowsBothWhenTheAppStartsAgain() {
		ReaderScreen.select(activity, "2");
		View reader = ReaderScreen.reader(activity).getView();
		// This bookmarks verse 2. The click's effects are posted, so the looper is idled before
		// the next step.
		ReaderScreen.button(reader, R.drawable.ic_bookmark).performClick();
		ShadowLooper.idleMainLooper();
		// The bookmark reloads the page; the select bar's buttons keep their icons
		ReaderScreen.select(activity, "2");
		// The close icon is looked up to show that the bar's icons survived the reload.
		assertNotNull(ReaderScreen.button(reader, R.drawable.ic_close));
		ReaderScreen.button(reader, R.drawable.ic_highlight).performClick();
		// The view tagged 2 gives the pen that the restarted page shows as class hlp2; after it is
		// picked, the select bar is gone.
		reader.findViewWithTag(2).performClick();
		assertNull(ReaderScreen.button(reader, R.drawable.ic_highlight));

		// A new activity renders the page again from what was saved, so the highlight and bookmark
		// must come back from storage.
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		ShadowLooper.idleMainLooper();
		String html = ReaderScreen.shownPage(activity);
		// hlp2 is the class of the pen picked through tag 2 above.
		assertTrue(html, html.contains("<div id=\"2\" class=\"txs seltxt hlp2\">"));
		assertTrue(html, html.contains("<span id=\"bookmarks2\"><span id=\"bookmark0\"><a href=\"B-0\"><img src=\"ic_bookmark_24_red.png\""));
		// The page's own styles: the pen's colour and the selection's from the definition, at a readable size
		assertTrue(html, html.contains("div.hlp2 { background-color: #A5D6A7; }"));
		assertTrue(html, html.contains("div.selected { background-color: #BBDEFB; }"));
		assertTrue(html, html.contains("body { direction: ltr; font-size: 16px; margin: 8px; line-height: 1.5; }"));
	}

	@Test
	public void twoSelectedVersesAreSharedAsAnAudioClipOfTheirTimeSpan() throws Exception {
		ReaderScreen.select(activity, "2", "3");
		ReaderScreen.button(ReaderScreen.reader(activity).getView(), R.drawable.ic_share_text).performClick();
		// The share menu's rows: share text, share audio
		ViewGroup menu = (ViewGroup) shadowOf(activity.getApplication()).getLatestPopupWindow().getContentView();
		menu.getChildAt(1).performClick();

		// ffmpeg cuts the clip on a thread of its own; the share intent follows on the main thread
		Intent chooser = null;
		// Polls every 50 ms for up to ten seconds, idling the main looper each time so the posted
		// share can start. If nothing starts in that time, chooser stays null and the next line
		// fails.
		for (long end = System.currentTimeMillis() + 10000; chooser == null && System.currentTimeMillis() < end; Thread.sleep(50)) {
			ShadowLooper.idleMainLooper();
			chooser = shadowOf(activity).getNextStartedActivity();
		}
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		Uri clip = send.getParcelableExtra(Intent.EXTRA_STREAM);
		// The clip's name is built from the book, chapter and verse range: RUT, 1 and 2-3.
		assertEquals("RUT_1_2-3.mp3", clip.getLastPathSegment());
		File file = new File(activity.getExternalFilesDir(null), clip.getLastPathSegment());
		Process probe = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "format=duration",
				"-of", "csv=p=0", file.getPath()).start();
		// With csv=p=0, ffprobe prints only the duration, which is read as the first token.
		double seconds = Double.parseDouble(new Scanner(probe.getInputStream()).next());
		assertEquals("verses 2-3 of one second each, give or take MP3 frames", 2.0, seconds, 0.25);
	}
}
