/*
 * A footnote or endnote whose caller, text and book are kept by Annotation. It adds a category,
 * which starts empty.
 */
package app.bible.navigation;

/**
 * A footnote or an endnote (\f, \fe).
 */
public class Footnote extends Annotation {

    /**
     * Starts as "" so that a note without \cat reports an empty category rather than null.
     */
    private String category = "";

    public Footnote(String caller, String text, BookModel book) {
        super(caller, text, book);
    }

    public String getCategory() {
        return category;
    }

    /**
     * The category of the note (\cat), for endnotes.
     */
    public void setCategory(String category) {
        this.category = category;
    }
}
