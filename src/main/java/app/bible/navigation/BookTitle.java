/*
 * Holds the text of one caption, set through setText.
 */
package app.bible.navigation;

/**
 * A title given to a book collection (caption element).
 */
public class BookTitle {

    private String text;

    public void setText(String text) {
        this.text = text;
    }
}
