/*
 * All three lookups match the verse label by exact string equality and scan the whole list in
 * order.
 */
package app.bookmark;

import java.util.ArrayList;

/**
 * The marks of a page, in the order they were made.
 */
public class BookmarkList extends ArrayList<Bookmark> {

	/**
	 * The highlight of the verse, null when it has none.
	 */
	public Bookmark find(String verse) {
		for (Bookmark bookmark : this) {
			// Only the first highlight is returned; a verse with just a bookmark gives null.
			if (bookmark.getVerse().equals(verse) && bookmark.getColorIndex() != 0) {
				return bookmark;
			}
		}
		return null;
	}

	/**
	 * The marks of the verse.
	 */
	public BookmarkList getNotes(String verse) {
		BookmarkList notes = new BookmarkList();
		for (Bookmark bookmark : this) {
			if (bookmark.getVerse().equals(verse)) {
				notes.add(bookmark);
			}
		}
		return notes;
	}

	/**
	 * The bookmarks of the verse: its marks without a highlight colour.
	 */
	public BookmarkList getBookmarks(String verse) {
		BookmarkList bookmarks = new BookmarkList();
		for (Bookmark bookmark : getNotes(verse)) {
			// Colour 0 keeps the bookmarks and drops the highlights from the verse's marks.
			if (bookmark.getColorIndex() == 0) {
				bookmarks.add(bookmark);
			}
		}
		return bookmarks;
	}
}
