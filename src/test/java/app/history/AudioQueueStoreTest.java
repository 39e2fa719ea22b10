/*
 * Checks how AudioQueueStore records visits. A repeat is skipped, a different reference within
 * five seconds of the last one replaces it, only the newest hundred entries are kept, and dates
 * use the history format, with unparseable text giving null. The first test backdates its first
 * entry by a minute so the replacement rule does not apply to it.
 */
package app.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.Date;

import org.junit.Test;

import app.bible.navigation.ChapterRequest;

public class AudioQueueStoreTest {

	private static ChapterRequest ref(int chapter) {
		return new ChapterRequest("C01", "JHN", chapter);
	}

	@Test
	public void addIfNewIgnoresRepeatsAndReplacesQuickSteps() {
		AudioQueueStore history = new AudioQueueStore();
		history.addEntry(new Date(System.currentTimeMillis() - 60_000), ref(1));

		history.addIfNew(ref(1));
		assertEquals(1, history.size());

		// an older entry stays when a different reference comes
		history.addIfNew(ref(2));
		assertEquals(2, history.size());

		// a different reference within five seconds replaces the last one
		history.addIfNew(ref(3));
		assertEquals(2, history.size());
		assertEquals(ref(3), history.lastEntry().getRequest());
		// Index 0 is the oldest entry, which the quick step left in place.
		assertEquals(ref(1), ((BaseFragment) history.get(0)).getRequest());
	}

	@Test
	public void addEntryKeepsTheNewestHundred() {
		AudioQueueStore history = new AudioQueueStore();
		// addEntry skips the five-second rule, so all 101 are added and the first is pushed out:
		// ref(1) goes and ref(2) becomes index 0.
		for (int i = 1; i <= 101; i++) {
			history.addEntry(new Date(), ref(i));
		}
		assertEquals(100, history.size());
		assertEquals(ref(2), ((BaseFragment) history.get(0)).getRequest());
		assertEquals(ref(101), history.lastEntry().getRequest());
	}

	@Test
	public void parseDateReadsTheHistoryFormat() {
		Date date = AudioQueueStore.parseDate("2024-02-03 04:05:06");
		assertEquals("2024-02-03 04:05:06", AudioQueueStore.createDateFormat().format(date));
		assertSame(null, AudioQueueStore.parseDate("yesterday"));
		// Blank text also gives null rather than throwing.
		assertSame(null, AudioQueueStore.parseDate(" "));
	}
}
