package app.verses;

/**
 * The index of verses of the books.
 */
public class VerseIndex {
}
