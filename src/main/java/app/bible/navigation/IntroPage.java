/*
 * The introduction page of a book.
 */
package app.bible.navigation;

/**
 * The introduction page of a book: page number 0, before the first chapter.
 */
public class IntroPage extends Page {

    public IntroPage() {
        // Number 0 makes isIntroduction true; the index is -1, not a list position.
        super(-1, 0);
    }
}
