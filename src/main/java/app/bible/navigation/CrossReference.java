/*
 * A cross-reference note; its caller, text and book are all kept by Annotation.
 */
package app.bible.navigation;

/**
 * A cross reference note (\x).
 */
public class CrossReference extends Annotation {

    public CrossReference(String caller, String text, BookModel book) {
        super(caller, text, book);
    }
}
