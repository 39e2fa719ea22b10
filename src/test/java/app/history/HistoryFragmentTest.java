/*
 * Builds a history by opening Ruth 1, swiping to Ruth 2 and following a cross reference. The
 * history is reloaded as at start, and the test checks that the history page lists it newest first
 * and that tapping an entry opens its chapter. The history is read from the navigator's audio
 * queue, and the page is read from the last HTML loaded into its WebView.
 */
package app.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.webkit.WebView;

import java.util.Date;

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
public class HistoryFragmentTest {

	@Test
	public void visitedChaptersAreListedNewestFirstAfterARestartAndATappedOneOpens() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.menu_history).isVisible());
		AudioQueueStore history = activity.getBibleNavigator().getAudioQueue();
		activity.openReference(new ChapterRequest("C01|RUT|1"));
		// read for a minute: a visit shorter than five seconds is replaced by the next one
		history.lastEntry().setDate(new Date(history.lastEntry().getDate().getTime() - 60000));
		// a chapter reached by swiping is a visit too
		ShadowLooper.idleMainLooper();
		ReaderScreen.pagers(ReaderScreen.reader(activity).getView()).get(0).setCurrentItem(1);
		assertEquals(new ChapterRequest("C01", "RUT", 2), history.lastEntry().getRequest());
		history.lastEntry().setDate(new Date(history.lastEntry().getDate().getTime() - 60000));
		// the reference in Ruth 1:3 to Jonah 2:1
		WebView ruthOne = ReaderScreen.page(activity, 0, 0);
		// Following the link records the target as a visit, with the verse kept in the request.
		shadowOf(ruthOne).getWebViewClient().shouldOverrideUrlLoading(ruthOne, "file:///android_asset/R-0");

		// saved, then read again as at start, the verse kept
		history.clear();
		// loadHistory refills the cleared list from what was saved, so all three visits and the
		// verse must have been written as they happened.
		activity.getAppServices().loadHistory();
		assertEquals(3, history.size());
		assertEquals(new ChapterRequest("C01|JON|2|1"), history.lastEntry().getRequest());
		assertEquals("1", history.lastEntry().getRequest().getVerses());

		assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_history)));
		ShadowLooper.idleMainLooper();
		WebView webView = (WebView) ((ViewGroup) activity.getSupportFragmentManager().findFragmentByTag("Fragment-History").getView()).getChildAt(0);
		ShadowWebView page = shadowOf(webView);
		String html = page.getLastLoadDataWithBaseURL().data;
		// Entry ids are store indexes, oldest 0 to newest 2, so the newest, Jonah's id 2, must
		// come before Ruth 1's id 0 in the page.
		int jonah = html.indexOf("id=\"2\"");
		int ruth = html.indexOf("id=\"0\"");
		assertTrue(html, jonah > 0 && jonah < ruth);

		// a tapped entry is opened and is the newest visit, in place of the visit just before it
		page.getWebViewClient().shouldOverrideUrlLoading(webView, "file:///android_asset/I-0");
		// The size stays 3 because the Jonah entry was never backdated and is under five seconds
		// old, so the tapped visit replaces it.
		assertEquals(3, history.size());
		assertEquals(new ChapterRequest("C01", "RUT", 1), history.lastEntry().getRequest());
		ShadowLooper.idleMainLooper();
		assertTrue(ReaderScreen.shownPage(activity).contains("In the days when the judges ruled"));
	}
}
