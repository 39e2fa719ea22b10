/*
 * A page of a BookModel; it behaves exactly as the EditSession it extends.
 */
package app.bible.navigation;

/**
 * BookModel's name for one of its pages; a page is an EditSession and adds nothing to it.
 */
public class Page extends EditSession {

    public Page(int index, int number) {
        super(index, number);
    }
}
