/*
 * Runs a search engine on an AsyncTask background thread and relays its results to the UI thread.
 * The fragment calls attach, setBook, setAdapter, setListener and setLabels before execute. The
 * engine reports each match through onResult, which publishes it; onResultsPublished then adds it
 * to the adapter or gives it to the listener and refreshes the labels. When the run ends the
 * progress text is cleared and the listener told. Engine requests for settings and models go to
 * the app services found through the application context.
 */
package app.fragments;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.TextView;

import app.bible.navigation.BibleNavigator;
import app.bible.navigation.Book;
import app.bible.navigation.BookModel;
import app.bible.navigation.EditSession;
import app.bible.navigation.SearchResult;
import app.access.AccessApp;
import app.main.AppServices;

import search.SearchCallbacks;

import app.render.ReaderSettings;

import util.Translator;

import java.util.UnknownFormatConversionException;

public class SearchTask extends AsyncTask implements SearchCallbacks {

	private Context context;
	private TextView infoLabel;
	private TextView countLabel;
	private BibleNavigator book;
	private String searchingText;
	private String foundFormat;
	private SearchListener listener;
	private adapters.SearchResultAdapter resultAdapter;
	private search.SearchEngine helper = new search.SearchEngine(this);

	protected Void prepareAndRun(Void... args) {

		// The labels are translated on the background thread before the engine runs, so they are
		// ready for the first progress update.
		searchingText = Translator.INSTANCE.translate("Search_Searching");
		foundFormat = Translator.INSTANCE.translate("Search_Number_Found");
		helper.run();

		return null;
	}

	protected void onSearchDone(Void result) {

		updateLabels("");
		listener.onSearchCompleted();
	}

	protected void onResultsPublished(SearchResult... results) {

		// Only the first published value is used; a null array or element skips the add but still
		// refreshes the labels.
		if (results != null && results[0] != null) {
			SearchResult result = results[0];
			if (resultAdapter != null) {
				resultAdapter.add(result);

				// notify the listener when the first matching entry arrives
				int count = resultAdapter.getCount();
				// A count of 1 right after adding means this was the first result in the adapter.
				if (count == 1) {
					listener.onFirstResultFound();
				}
			}
			else {
				listener.onResultAdded(result);
			}
		}

		updateLabels(searchingText);
	}

	@Override
	protected Object doInBackground(Object[] voids) {
		return prepareAndRun((Void[])voids);
	}

	@Override
	protected void onPostExecute(Object result) {
		onSearchDone((Void)result);
	}

	@Override
	protected void onProgressUpdate(Object[] values) {
		onResultsPublished((SearchResult[])values);
	}

	private AppServices getHost() {
		return ((AccessApp)context).getServices();
	}

	private void updateLabels(String message) {

		if (infoLabel != null) {
			infoLabel.setText(message);
		}
		if (countLabel != null) {
			try {
				int count = book.getPlayback().getMatchCount();
				// With a format such as "%d found" and 7 matches this gives "7 found"; a format
				// with an unknown conversion leaves the count empty.
				String text = String.format(foundFormat, new Object[] { count });
				countLabel.setText(text);
			}
			catch (UnknownFormatConversionException e) {
				countLabel.setText("");
			}
		}
	}

	public void attach(Context context) {
		// Only the application context is kept, so the task does not hold a reference to the
		// activity. getHost casts that context to AccessApp.
		this.context = context.getApplicationContext();
	}

	public void setLabels(TextView infoTitle, TextView infoCount) {
		this.infoLabel = infoTitle;
		this.countLabel = infoCount;
	}

	public void setBook(BibleNavigator book) {
		this.book = book;
		// The engine searches the same navigator whose playback supplies the match count.
		helper.setNavigator(book);
	}

	public void setStopped(boolean stopped) {
		// This only sets the engine's stop flag; the AsyncTask itself is not cancelled.
		helper.setStopped(stopped);
	}

	public void setListener(SearchListener listener) {
		this.listener = listener;
	}

	public void setAdapter(adapters.SearchResultAdapter resultAdapter) {
		this.resultAdapter = resultAdapter;
	}

	@Override
	public ReaderSettings getReaderSettings() {
		return getHost().getReaderSettings();
	}

	@Override
	public void loadModel(Book book, BookModel model) {
		getHost().ensureModelLoaded(book, model);
	}

	@Override
	public void onResult(SearchResult result) {
		// publishProgress hands the result to onProgressUpdate on the UI thread.
		publishProgress(new SearchResult[] { result });
	}

	@Override
	public void loadPage(Book book, BookModel model, EditSession editSession) {
		// editSession is not used; only the model is made sure to be loaded.
		getHost().ensureModelLoaded(book, model);
	}

	public interface SearchListener {
		public void onSearchStarted();
		public void onSearchCompleted();
		public void onResultSelected(int index);
		public void onFirstResultFound();
		public void onResultAdded(SearchResult result);
	}
}
