package app.bible.navigation;

import java.util.Objects;

/**
 * A reference to a chapter of a book in a book collection.
 */
public class ChapterRequest {

    private final String collectionId;
    private final String bookId;
    private final int chapter;
    private String verses = "";
    private int endChapter = 0;
    private int endVerse = 0;

    public ChapterRequest(String collectionId, String bookId, int chapter) {
        this.collectionId = collectionId;
        this.bookId = bookId;
        this.chapter = chapter;
    }

    /**
     * A verse or verse range, such as "16-18", in a chapter of a book of the current collection.
     */
    public ChapterRequest(String bookId, int chapter, String verses) {
        this(null, bookId, chapter);
        this.verses = verses;
    }

    public String getCollectionId() {
        return collectionId;
    }

    public boolean hasCollectionId() {
        return collectionId != null && !collectionId.trim().isEmpty();
    }

    public String getBookId() {
        return bookId;
    }

    public boolean hasBook() {
        return bookId != null && !bookId.trim().isEmpty();
    }

    public int getChapter() {
        return chapter;
    }

    /**
     * The verse or verse range within the chapter, such as "16" or "16-18"; "" for the whole
     * chapter.
     */
    public String getVerses() {
        return verses;
    }

    public boolean hasVerses() {
        return verses != null && !verses.trim().isEmpty();
    }

    /**
     * The last chapter of a reference that runs over several chapters, such as 4 in "3:16-4:2";
     * 0 when it ends in its own chapter.
     */
    public int getEndChapter() {
        return endChapter;
    }

    public boolean hasEndChapter() {
        return endChapter > 0;
    }

    /**
     * The verse in the end chapter where the reference stops, 0 when none is given.
     */
    public int getEndVerse() {
        return endVerse;
    }

    /**
     * A share link names a collection and a book, so both must be known.
     */
    public boolean isShareable() {
        return hasCollectionId() && bookId != null && !bookId.trim().isEmpty();
    }

    /**
     * The reference as it goes into a share link, collection, book and chapter joined by "|",
     * such as "C01|JHN|3".
     */
    public String getShareRef() {
        return collectionId + "|" + bookId + "|" + chapter;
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
