package app.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import app.access.AccessApp;
import app.bible.navigation.BibleNavigator;
import app.bible.navigation.SearchResult;
import app.common.PlaybackState;

@RunWith(RobolectricTestRunner.class)
public class SearchTaskTest {

	private final List<String> found = new ArrayList<>();
	private boolean completed;

	private BibleNavigator navigator() {
		return ((AccessApp) RuntimeEnvironment.getApplication()).getAppHost();
	}

	/** Runs the task as SearchFragment starts it, with the query that createQuery builds. */
	private List<String> search(SearchTask task, String text, boolean wholeWords, boolean matchAccents, TextView count) {
		PlaybackState query = new PlaybackState();
		query.setText(text);
		query.setPattern(wholeWords ? "(^|\\s|\\p{Punct}|\\u00AB|\\u2018|\\u201C|\\u200B|\\uFEFF)(" + text
				+ ")($|\\s|\\p{Punct}|\\u00BB|\\u2019|\\u201D|\\u200B|\\uFEFF)" : "(" + text + ")");
		query.setWholeWords(wholeWords);
		query.setMatchAccents(matchAccents);
		query.setFlags(66);
		navigator().setPlayback(query);
		task.attach(RuntimeEnvironment.getApplication());
		task.setBook(navigator());
		task.setLabels(null, count);
		task.setListener(new SearchTask.SearchListener() {
			public void onSearchStarted() {
			}
			public void onSearchCompleted() {
				completed = true;
			}
			public void onResultSelected(int index) {
			}
			public void onFirstResultFound() {
			}
			public void onResultAdded(SearchResult result) {
				found.add(navigator().formatVerseReference(navigator().findBook(result.getReference().getCollectionId()),
						result.getReference(), false) + " " + result.getContext());
			}
		});
		task.executeOnExecutor(Runnable::run, new Void[] {});
		ShadowLooper.idleMainLooper();
		assertTrue(completed);
		return found;
	}

	@Test
	public void findsTheVersesOfTheSampleBooksThatHoldTheWord() {
		TextView count = new TextView(RuntimeEnvironment.getApplication());
		List<String> results = search(new SearchTask(), "field", false, true, count);
		// The heading "Ruth in the field of Boaz" is not a verse
		assertEquals(2, results.size());
		assertEquals("Ruth 2:2 Ruth said to Naomi, \"Let me go to the <span class=\"search-match\">field</span> and glean"
				+ " among the ears of grain.\"", results.get(0));
		assertTrue(results.get(1).startsWith("Ruth 2:3 She went and gleaned in the <span class=\"search-match\">field</span>"));
		assertEquals("2 found", count.getText().toString());
		// Notes are not searched
		found.clear();
		assertEquals(0, search(new SearchTask(), "kinsman", false, true, null).size());
	}

	@Test
	public void wholeWordsLeavesOutAWordInsideAnother() {
		assertEquals(2, search(new SearchTask(), "son", false, true, null).size());
		found.clear();
		List<String> results = search(new SearchTask(), "son", true, true, null);
		assertEquals(1, results.size());
		assertTrue(results.get(0).startsWith("Jonah 1:1 "));
	}

	@Test
	public void accentsAreIgnoredUnlessMatched() {
		assertEquals(0, search(new SearchTask(), "Naómi", false, true, null).size());
		List<String> results = search(new SearchTask(), "Naómi", false, false, null);
		assertEquals(3, results.size());
		assertTrue(results.get(0).startsWith("Ruth 1:3 <span class=\"search-match\">Naomi</span> heard"));
	}

	@Test
	public void stoppingEndsTheSearch() {
		SearchTask task = new SearchTask() {
			@Override
			public void onResult(SearchResult result) {
				super.onResult(result);
				setStopped(true);
			}
		};
		assertEquals(1, search(task, "the", false, true, null).size());
	}
}
