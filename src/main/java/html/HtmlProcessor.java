/*
 * Decides whether content is a whole HTML document and, if so, stores it unchanged as page 1 of
 * the BookModel it was made with.
 */
package html;

import app.bible.navigation.BookModel;
import media.ContentSource;

/**
 * Loads a book whose content is one whole HTML document: the document becomes the content of
 * the book's first page.
 */
public class HtmlProcessor {

	private final BookModel model;

	public HtmlProcessor(BookModel model) {
		this.model = model;
	}

	/**
	 * True for a whole HTML document (one with an html element), as opposed to a page fragment.
	 */
	public static boolean canProcess(String content) {
		// Lowercases first, so "<HTML>" is found too; null content is never processed.
		return content != null && content.toLowerCase().contains("<html");
	}

	public void process(String content, ContentSource source) {
		model.getOrCreatePage(1).setContent(content);
	}
}
