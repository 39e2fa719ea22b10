/*
 * Where a font choice's fonts come from; only the collection's fonts are defined.
 */
package settings;

/**
 * Where the fonts of a book's font choice come from.
 */
public enum FontSource {
	BOOK_COLLECTION_FONTS
}
