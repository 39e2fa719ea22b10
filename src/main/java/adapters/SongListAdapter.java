/*
 * Feeds a song book's list of song hits to a ListView, one inflated song_list_item row per hit, in
 * the list's order. Each row shows the hit's page number in a column whose width the caller sets
 * through setNumberWidth, then the hit text. Both views are styled again from the app definition
 * each time a row is bound.
 */
package adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.R;
import app.access.TextStyler;
import app.bible.navigation.BibleNavigator;
import app.bible.navigation.BookModel;
import app.bible.navigation.SearchHit;
import app.bible.navigation.SearchHitList;
import app.bible.navigation.SongOrder;
import app.main.MainActivity;

/**
 * The rows of a song book's song list, in the list's order: the song number (its page) in a
 * column of its own width, then the title (its first heading), styled by "ui.song.number" and "ui.song.title".
 */
public class SongListAdapter extends BaseAdapter {

	private final MainActivity activity;
	private final BibleNavigator session;
	private final SearchHitList songs;
	/**
	 * Pixel width given to every number view; it stays 0 until setNumberWidth is called, and the
	 * same width on every row keeps the titles lined up.
	 */
	private int numberWidth;

	public SongListAdapter(MainActivity activity, BibleNavigator session, BookModel book, SearchHitList songs,
			SongOrder order) {
		this.activity = activity;
		this.session = session;
		this.songs = songs;
	}

	/**
	 * The width of the number column in pixels.
	 */
	public void setNumberWidth(int width) {
		this.numberWidth = width;
	}

	@Override
	public int getCount() {
		return songs.size();
	}

	@Override
	public Object getItem(int position) {
		return songs.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The page number doubles as the row id, so two hits on one page share an id.
		return ((SearchHit) songs.get(position)).getPageNumber();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Recycled rows keep their old text, so every field below is set again on each bind.
		View row = convertView != null ? convertView
				: LayoutInflater.from(activity).inflate(R.layout.song_list_item, parent, false);
		SearchHit song = (SearchHit) songs.get(position);
		TextView number = row.findViewById(R.id.song_number);
		TextView title = row.findViewById(R.id.song_title);
		number.setText(String.valueOf(song.getPageNumber()));
		number.setWidth(numberWidth);
		title.setText(song.getText());
		TextStyler.INSTANCE.applyBaseStyle(session, number, "ui.song.number", activity);
		TextStyler.INSTANCE.applyBaseStyle(session, title, "ui.song.title", activity);
		return row;
	}
}
