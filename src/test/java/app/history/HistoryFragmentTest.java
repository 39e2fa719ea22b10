package app.history;

import static org.junit.Assert.assertEquals;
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

@RunWith(RobolectricTestRunner.class)
public class HistoryFragmentTest {

	@Test
	public void historyPageListsSavedVisitsNewestFirstAndOpensATappedOne() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.menu_history).isVisible());
		AudioQueueStore history = activity.getBibleNavigator().getAudioQueue();
		history.addEntry(AudioQueueStore.parseDate("2024-02-03 10:00:00"), new ChapterRequest("C01|RUT|1"));
		history.addEntry(AudioQueueStore.parseDate("2024-02-04 11:00:00"), new ChapterRequest("C01|JON|2"));

		// saved, then read again as at start
		activity.getAppServices().saveHistory();
		history.clear();
		activity.getAppServices().loadHistory();
		assertEquals(2, history.size());

		assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_history)));
		ShadowLooper.idleMainLooper();
		WebView webView = (WebView) ((ViewGroup) activity.getSupportFragmentManager().findFragmentByTag("Fragment-History").getView()).getChildAt(0);
		ShadowWebView page = shadowOf(webView);
		String html = page.getLastLoadDataWithBaseURL().data;
		int jonah = html.indexOf("id=\"1\"");
		int ruth = html.indexOf("id=\"0\"");
		assertTrue(html, jonah > 0 && jonah < ruth);
		assertTrue(html.contains("Feb 4, 2024") && html.contains("Feb 3, 2024"));

		// a tapped entry is opened, which makes it the newest visit
		page.getWebViewClient().shouldOverrideUrlLoading(webView, "file:///android_asset/I-0");
		assertEquals(3, history.size());
		assertEquals(new ChapterRequest("C01", "RUT", 1), history.lastEntry().getRequest());
	}
}
