/*
 * Opens the song list from the menu and checks its order by number and then by title. It then
 * checks that a tapped song is recorded as the newest entry in the navigator's audio queue and
 * shown in the reader. songs idles the main looper before reading the list adapter, so each call
 * sees the list as it was last shown.
 */
package app.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;

import app.R;
import app.bible.navigation.ChapterRequest;
import app.bible.navigation.SearchHit;
import app.bible.navigation.SongOrder;
import app.main.MainActivity;
import app.main.ReaderScreen;

@RunWith(RobolectricTestRunner.class)
public class SongListFragmentTest {

	@Test
	public void songListSortsByNumberAndByTitleAndOpensATappedSong() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.menu_songs).isVisible());

		assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_songs)));
		assertEquals("1 Rest in the Lord, 2 Give thanks, 3 A new song", songs(activity));

		// Calling showSongList with another order replaces the list; songs then reads the new
		// adapter.
		activity.showSongList(SongOrder.BY_SONG_TITLE);
		assertEquals("3 A new song, 2 Give thanks, 1 Rest in the Lord", songs(activity));

		// the first song in title order is song 3
		ListView list = activity.getSupportFragmentManager().findFragmentByTag("Fragment-Songs").getView()
				.findViewById(R.id.listView);
		// Position 0 is the first row. The request is recorded before the looper runs, while the
		// page text only appears after idling.
		list.performItemClick(null, 0, 0);
		assertEquals(new ChapterRequest("C01", "SNG", 3),
				activity.getBibleNavigator().getAudioQueue().lastEntry().getRequest());
		ShadowLooper.idleMainLooper();
		assertTrue(ReaderScreen.shownPage(activity).contains("Sing to the Lord a new song."));
	}

	private static String songs(MainActivity activity) {
		ShadowLooper.idleMainLooper();
		ListView list = activity.getSupportFragmentManager().findFragmentByTag("Fragment-Songs").getView()
				.findViewById(R.id.listView);
		ListAdapter adapter = list.getAdapter();
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < adapter.getCount(); i++) {
			SearchHit song = (SearchHit) adapter.getItem(i);
			// Each row becomes its page number and text, joined by commas, so the whole order is
			// checked as one string, e.g. "1 Rest in the Lord, 2 Give thanks".
			text.append(i > 0 ? ", " : "").append(song.getPageNumber()).append(' ').append(song.getText());
		}
		return text.toString();
	}
}
