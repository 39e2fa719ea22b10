package app.history;

import java.util.Date;

import app.bible.navigation.ChapterRequest;

/**
 * A history item: a reference and when it was viewed.
 */
public class BaseFragment {

	private Date date;
	private ChapterRequest request;

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public ChapterRequest getRequest() {
		return request;
	}

	public void setRequest(ChapterRequest request) {
		this.request = request;
	}
}
