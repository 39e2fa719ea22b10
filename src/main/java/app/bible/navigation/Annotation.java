/*
 * An immutable note of a page: the mark that calls it, its text and the book it belongs to.
 */
package app.bible.navigation;

/**
 * A note of a page: its caller, its text (with the note's own markers) and the book it is in.
 */
public class Annotation {

    private final String caller;
    private final String text;
    private final BookModel book;

    public Annotation(String caller, String text, BookModel book) {
        this.caller = caller;
        this.text = text;
        this.book = book;
    }

    /**
     * The mark shown where the note is called, such as "a".
     */
    public String getMarker() {
        // The mark is stored under the name caller; this is the only getter for it.
        return caller;
    }

    public String getText() {
        return text;
    }

    public BookModel getBook() {
        return book;
    }
}
