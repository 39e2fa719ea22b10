package app.download;

/**
 * The level of the download page: book collections, the books of a collection, or the chapters
 * of a book.
 */
public enum ItemKind {
    BOOK_COLLECTION,
    BOOK,
    CHAPTER
}
