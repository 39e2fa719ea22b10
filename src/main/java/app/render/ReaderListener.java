/*
 * A callback that receives the book, its model and the page each time a page has been rendered.
 */
package app.render;

import app.bible.navigation.Book;
import app.bible.navigation.BookModel;
import app.bible.navigation.EditSession;

/**
 * Told when the renderer has rendered a page of a book.
 */
public interface ReaderListener {

	void onPageChanged(Book book, BookModel model, EditSession page);
}
