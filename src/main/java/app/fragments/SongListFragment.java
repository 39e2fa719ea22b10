/*
 * Shows the songs of one book model as a list ordered by title or by index. newInstance puts the
 * model id and order in the arguments; onCreateView resolves the model, loading its content when
 * empty, and the order. onStart picks the matching entry list, and loadSongs binds it to a
 * SongListAdapter with a number column sized from the last song ids. A tap passes the tapped entry
 * to the attached activity, which must implement SongSelectListener.
 */
package app.fragments;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import app.bible.navigation.BibleNavigator;
import app.bible.navigation.Book;
import app.bible.navigation.BookModel;
import app.bible.navigation.EditSession;
import app.bible.navigation.SearchHit;
import app.bible.navigation.SearchHitList;
import app.bible.navigation.SongOrder;
import app.main.LayoutIds;
import app.main.MainActivity;
import app.main.ViewIds;

import css.CssRule;

import adapters.SongListAdapter;

public class SongListFragment extends BaseReaderFragment {

	private ListView songList;
	private SongOrder sortType;
	/**
	 * The chosen entry list, shared by the adapter and the click handler, so a list position
	 * indexes it directly.
	 */
	private SearchHitList songOrder;
	private BookModel selectedBook;
	private SongSelectListener listener;

	public interface SongSelectListener {
		public void onSongSelected(SearchHit song);
	}

	private void setupListHooks() {
	}

	private void setupItemClick() {

		if (songList != null) {
			songList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
					// Clicks arriving after the fragment is detached are ignored.
					if (getActivity() != null) {
						SearchHit entry = (SearchHit)songOrder.get(pos);
						listener.onSongSelected(entry);
					}
				}
			});
		}
	}

	// Width needed for the widest of the last song numbers
	private int computeColumnWidth(BookModel model) {

		int defaultWidth = dpToPx(40);
		int width = defaultWidth;

		Rect bounds = new Rect();
		Book book = getSession().getCurrentBook();
		TextView label = new TextView(getActivity());

		CssRule css = getSession().getSession().getTextOptions().findRule("ui.song.number");
		// The label takes the "ui.song.number" rule's style so measurements use that text style.
		getStyler().applyStyle(getSession(), label, css, getActivity());

		// Only the last ten pages are measured: with 25 pages indices 24 down to 15, with 3 pages
		// 2 down to 0.
		int max = 10;
		int start = model.getPages().size() - 1;
		int end = Math.max(model.getPages().size() - max, 0);

		for (int i = start; i >= end; i--) {
			EditSession session = (EditSession)model.getPages().get(i);
			String text = session.getId();

			label.getPaint().getTextBounds(text, 0, text.length(), bounds);
			// Each id's width gets 4dp of padding, and the result never drops below the 40dp
			// default.
			int w = bounds.width() + dpToPx(4);
			if (w > width) {
				width = w;
			}
		}

		return width;
	}

	private void loadSongs() {

		MainActivity activity = (MainActivity)getActivity();
		int width = computeColumnWidth(selectedBook);
		SongListAdapter adapter = new SongListAdapter(activity, getSession(), selectedBook, songOrder, sortType);
		adapter.setNumberWidth(width);
		setupListHooks();
		songList.setFastScrollEnabled(false);
		songList.setAdapter(adapter);
		songList.setFastScrollEnabled(true);
		songList.setFastScrollAlwaysVisible(true);
		setupItemClick();

		// Wiring happens in this order: width, then adapter, then fast scroll, then the click
		// listener.
		adapter.notifyDataSetChanged();
	}

	private BookModel loadBook(String modelId) {

		BookModel model = null;
		Book book = getSession().getCurrentBook();
		if (book != null) {
			model = book.findBookModel(modelId);
			// Content is loaded only when the model has none; a missing book or model gives null,
			// which onStart checks.
			if (model != null && !model.hasAnyContent()) {
				getAppServices().ensureModelLoaded(book, model);
			}
		}
		return model;
	}

	public static SongListFragment newInstance(BibleNavigator session, String modelId, SongOrder sortType) {

		SongListFragment fragment = new SongListFragment();
		// Only the model id and order go into the arguments; the session is set directly on the
		// fragment.
		fragment.setSession(session);

		Bundle args = new Bundle();
		args.putString("book-id", modelId);
		args.putString("song-order", sortType.getValue());
		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup rootContainer, Bundle savedInstanceState) {

		View text = inflater.inflate(LayoutIds.songListFragment, rootContainer, false);

		songList = (ListView)text.findViewById(ViewIds.listView);

		selectedBook = loadBook(getArguments().getString("book-id"));
		sortType = SongOrder.fromValue(getArguments().getString("song-order"));

		applyBackground(text);

		return text;
	}

	@Override
	public void onAttach(Context context) {

		super.onAttach(context);
		if (context instanceof Activity) {
			Activity activity = (Activity)context;
			try {
				// The activity must implement SongSelectListener; otherwise attaching fails with a
				// ClassCastException that names the activity.
				listener = (SongSelectListener)activity;
			} catch (ClassCastException e) {
				throw new ClassCastException(activity + " must implement OnItemSelectedListener");
			}
		}
	}

	private void applyBackground(View view) {

		if (view != null) {
			String color = getConfig().getBackgroundColor();
			// Color.parseColor throws IllegalArgumentException for a string it cannot parse.
			int col = Color.parseColor(color);
			view.setBackgroundColor(col);

			setupListHooks();
			if (songList != null) {
				songList.setBackgroundColor(col);
				songList.invalidateViews();
			}
		}
	}

	@Override
	public void onStart() {

		super.onStart();
		// With no model the list gets no adapter and stays empty.
		if (selectedBook != null) {
			switch (sortType) {
				// Title order uses the glossary entries; every other order uses the index entries.
				case BY_SONG_TITLE:	songOrder = selectedBook.getGlossaryEntries(); break;
				default:			songOrder = selectedBook.getIndexEntries(); break;
			}
			loadSongs();
		}
	}
}
