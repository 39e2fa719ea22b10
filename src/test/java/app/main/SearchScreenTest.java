/*
 * Drives the search screen of the main activity. A query is typed, the whole-words and accent
 * boxes are set, the search button is pressed, and the results collected in the navigator's
 * pending notifications are checked. Every test goes through the search helper, which reuses the
 * fragment tagged Fragment-Search and goes back to the entry view when results are showing, so one
 * test can search several times in a row. With the task executor made direct, a SearchTask runs at
 * once, but its results become visible only after the main looper is idled.
 */
package app.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import app.R;
import app.bible.navigation.BibleNavigator;
import app.bible.navigation.ChapterRequest;
import app.bible.navigation.SearchResult;
import app.fragments.SearchTask;
import app.history.BaseFragment;
import app.render.SearchResultRenderer;

@RunWith(RobolectricTestRunner.class)
public class SearchScreenTest {

	private MainActivity activity;
	private BibleNavigator navigator;

	@Before
	public void openSearch() {
		// The search task runs at once; its results wait in the looper until it is idled
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		navigator = activity.getBibleNavigator();
		ShadowLooper.idleMainLooper();
		// The search menu item opens the search fragment; the looper is idled so the fragment's
		// view exists before the helpers look it up.
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_search));
		ShadowLooper.idleMainLooper();
	}

	private View search(String text, boolean wholeWords) {
		// By default accents must match.
		return search(text, wholeWords, true);
	}

	/** Starts a search from the search screen, with its entry and check boxes set; back to the entry first. */
	private View search(String text, boolean wholeWords, boolean matchAccents) {
		View root = activity.getSupportFragmentManager().findFragmentByTag("Fragment-Search").getView();
		ViewSwitcher switcher = root.findViewById(R.id.search_view_switcher);
		// Child 1 of the switcher is the results view. Cancelling returns to child 0, the entry,
		// which anEmptyEntryStartsNoSearch expects after an empty query.
		if (switcher.getDisplayedChild() == 1) {
			root.findViewById(R.id.search_cancel_button).performClick();
		}
		((EditText) root.findViewById(R.id.search_entry)).setText(text);
		((CheckBox) root.findViewById(R.id.search_whole_words)).setChecked(wholeWords);
		((CheckBox) root.findViewById(R.id.search_accents)).setChecked(matchAccents);
		root.findViewById(R.id.search_button).performClick();
		ShadowLooper.idleMainLooper();
		return root;
	}

	private ChapterRequest result(int index) {
		// Each pending notification of a finished search is cast to SearchResult. The index
		// follows the order in which results were found; for "field", for example, Ruth 2:2 comes
		// before Ruth 2:3.
		return ((SearchResult) navigator.getPendingNotifications().get(index)).getReference();
	}

	@Test
	public void listsTheVersesWithTheWordAndOpensAChosenOne() {
		View root = search("field", false);
		assertEquals(2, navigator.getPendingNotifications().size());
		assertEquals("Ruth 2:2", navigator.formatVerseReference(navigator.getCurrentBook(), result(0), false));
		assertEquals("Ruth 2:3", navigator.formatVerseReference(navigator.getCurrentBook(), result(1), false));
		assertEquals("2 found", ((TextView) root.findViewById(R.id.search_info_count)).getText().toString());

		// Choosing result 1 opens Ruth 2:3; the request that this queues is compared with that
		// result's reference.
		activity.onResultSelected(1);
		ShadowLooper.idleMainLooper();
		assertEquals(result(1), ((BaseFragment) navigator.getAudioQueue().get(0)).getRequest());
		assertTrue(ReaderScreen.shownPage(activity).contains("She went and gleaned in the field after the reapers"));
	}

	@Test
	public void theResultsPageShowsEachResultWithItsReferenceAndMatch() {
		search("field", false);
		// The results page is rendered straight from the navigator. Each result links as
		// R-<index>, where the index is its place in the pending list.
		String page = new SearchResultRenderer(navigator).renderPage(navigator.getCurrentBook());
		assertTrue(page.contains("<a class=\"search-result-link\" href=\"R-0\"><div class=\"search-result-block\">"
				+ "<div class=\"search-result-reference C01\">Ruth 2:2</div>"));
		assertTrue(page.contains("Let me go to the <span class=\"search-match\">field</span> and glean"));
		assertTrue(page.contains("href=\"R-1\"><div class=\"search-result-block\"><div class=\"search-result-reference C01\">Ruth 2:3"));
	}

	@Test
	public void wholeWordsChangesWhatIsFound() {
		search("son", false);
		assertEquals(2, navigator.getPendingNotifications().size());
		search("son", true);
		// Whole words drops one of the two hits, and the hit that remains is in Jonah.
		assertEquals(1, navigator.getPendingNotifications().size());
		assertEquals("JON", result(0).getBookId());
	}

	@Test
	public void notesAreNotSearchedAndAccentsAreIgnoredUnlessMatched() {
		search("kinsman", false);
		// The expected zero hits rest on "kinsman" appearing only in the notes, which the search
		// leaves out.
		assertEquals(0, navigator.getPendingNotifications().size());
		// With accents to be matched, the accented spelling finds nothing; with accents ignored it
		// finds three verses, the first being Ruth 1:3.
		search("Naómi", false, true);
		assertEquals(0, navigator.getPendingNotifications().size());
		search("Naómi", false, false);
		assertEquals(3, navigator.getPendingNotifications().size());
		assertEquals("Ruth 1:3", navigator.formatVerseReference(navigator.getCurrentBook(), result(0), false));
	}

	@Test
	public void stoppingEndsTheSearch() {
		search("the", false);
		// The first search sets the screen's query; clearing the notifications means the count
		// below comes only from the new task.
		navigator.resetPendingNotifications();
		// the screen's own query, searched by a task that is stopped at its first result
		SearchTask task = new SearchTask() {
			@Override
			public void onResult(SearchResult result) {
				super.onResult(result);
				// Stopping after the first result means exactly one pending notification is
				// expected.
				setStopped(true);
			}
		};
		task.attach(activity);
		task.setBook(navigator);
		task.setListener(activity);
		// The task runs on the direct executor, and idling the looper then delivers what it
		// posted.
		task.execute(new Void[] {});
		ShadowLooper.idleMainLooper();
		assertEquals(1, navigator.getPendingNotifications().size());
	}

	@Test
	public void anEmptyEntryStartsNoSearch() {
		View root = search("  ", false);
		assertEquals(0, ((ViewSwitcher) root.findViewById(R.id.search_view_switcher)).getDisplayedChild());
		// The displayed child stays at 0, and the navigator still has no playback.
		assertEquals(null, navigator.getPlayback());
	}
}
