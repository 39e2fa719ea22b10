package app.bible.navigation;

import java.util.Objects;

/**
 * A reference to a chapter of a book in a book collection.
 */
public class ChapterRequest {

	private final String collectionId;
	private final String bookId;
	private final int chapter;

	public ChapterRequest(String collectionId, String bookId, int chapter) {
		this.collectionId = collectionId;
		this.bookId = bookId;
		this.chapter = chapter;
	}

	@Override
	public boolean equals(Object object) {
		if (!(object instanceof ChapterRequest)) {
			return false;
		}
		ChapterRequest other = (ChapterRequest) object;
		return Objects.equals(collectionId, other.collectionId) && Objects.equals(bookId, other.bookId)
				&& chapter == other.chapter;
	}

	@Override
	public int hashCode() {
		return Objects.hash(collectionId, bookId, chapter);
	}
}
