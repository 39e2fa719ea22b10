package app.history;

import app.bible.navigation.ChapterRequest;
import util.Clock;
import util.StringUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Holds BaseFragment entries oldest first; trimming drops from the front, so the last element is
 * always the newest.
 */
public class AudioQueueStore extends ArrayList {

	// -- Variables --

	private int maxSize = 100;

	private boolean recording = false;

	public static SimpleDateFormat createDateFormat() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
	}

	/**
	 * Returns null for blank or unparseable text. A new formatter is built per call because
	 * SimpleDateFormat keeps mutable parse state.
	 */
	public static Date parseDate(String dateString) {
		DateFormat dateFormat = createDateFormat();
		Date date = null;

		if (StringUtils.hasText(dateString)) {
			try {
				date = dateFormat.parse(dateString);
			} catch (ParseException error) {
				// do nothing
			}
		}

		return date;
	}

	// -- Functions --

	private void trimToLimit() {

		// Limit the size of the list
		while (size() > getMaxSize()) {
			// Drops the oldest entries, e.g. a 101st add with the limit of 100 removes index 0.
			remove(0);
		}
	}

	/**
	 * An equal request is ignored. A different request within five seconds replaces the last
	 * entry, so quick navigation keeps only where it stopped.
	 */
	public void addIfNew(ChapterRequest request) {
		boolean add = true;
		Date now = new Date();
		BaseFragment item = lastEntry();

		// Get the date and reference for the last item in history
		if (item != null) {
			ChapterRequest itemReference = item.getRequest();
			add = !request.equals(itemReference);

			if (add) {
				Date lastDate = item.getDate();

				// Replace the last entry if it was added less than five seconds ago
				if ((lastDate != null) && (Clock.elapsed(lastDate, now, TimeUnit.SECONDS) < 5L)) {
					removeLastEntry();
				}
			}
		}

		// If there is no current entry or the new reference is different from the last reference add a new item to
		// the history
		if (add) {
			addEntry(now, request);
		}
	}

	public void addEntry(Date date, ChapterRequest request) {
		BaseFragment item = new BaseFragment();

		item.setDate(date);
		item.setRequest(request);
		add(item);

		// Limit the size of the queue
		trimToLimit();
	}

	public BaseFragment lastEntry() {
		// The cast assumes every element is a BaseFragment.
		return (isEmpty() ? null : (BaseFragment) get(size() - 1));
	}

	public int getMaxSize() {
		return maxSize;
	}

	public boolean isRecording() {
		return recording;
	}

	public void removeLastEntry() {
		if (!isEmpty()) {
			remove(size() - 1);
		}
	}

	/**
	 * @param recording
	 *            Represents the flag value of recording field
	 */
	public void setRecording(boolean recording) {
		this.recording = recording;
	}
}
