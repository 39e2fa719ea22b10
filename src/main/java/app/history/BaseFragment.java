/*
 * Holds one history entry: the chapter request to reopen and an optional date when it was viewed.
 * showsDate simply mirrors whether a date has been set.
 */
package app.history;

import java.util.Date;

import app.bible.navigation.ChapterRequest;

/**
 * A history item: a reference and when it was viewed.
 */
public class BaseFragment {

	/**
	 * Null until setDate is called; hasDate and showsDate test for that.
	 */
	private Date date;
	private ChapterRequest request;

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public boolean hasDate() {
		return date != null;
	}

	/**
	 * An entry shows when it was viewed once that is known.
	 */
	public boolean showsDate() {
		return hasDate();
	}

	public ChapterRequest getRequest() {
		return request;
	}

	public void setRequest(ChapterRequest request) {
		this.request = request;
	}
}
