/*
 * The interface through which SearchEngine reaches its host.
 */
package search;

import app.bible.navigation.Book;
import app.bible.navigation.BookModel;
import app.bible.navigation.EditSession;
import app.bible.navigation.SearchResult;
import app.render.ReaderSettings;

/**
 * What a SearchEngine asks of its host: the renderer that gives plain verse text, the loading of a
 * book's text and of a page before they are searched, and each result as it is found.
 */
public interface SearchCallbacks {

	/**
	 * Read once at the start of each run and used to render every verse.
	 */
	ReaderSettings getReaderSettings();

	/**
	 * Called once for each book model, before its pages are searched.
	 */
	void loadModel(Book book, BookModel model);

	/**
	 * Called for each page before its verses are read; SearchEngine passes the Page itself as the
	 * edit session.
	 */
	void loadPage(Book book, BookModel model, EditSession editSession);

	/**
	 * Called on the search thread for each verse that matches.
	 */
	void onResult(SearchResult result);
}
