/*
 * Holds one reading position as a book collection, a book model and a page. The collection and the
 * model are fixed when the section is made, while the page can be replaced later through setPage.
 * isValid needs all three to be present. getChapter reaches the page's audio through the page, so
 * it gives null while no page is set. getPosition and getPage return the same page object.
 */
package app.bible.navigation;

/**
 * A position in the text: a page of a book (BookModel) of a book collection (Book).
 */
public class ChapterSection {

    private final Book book;
    private final BookModel model;
    /**
     * Not final because setPage can move the section to another page of the same model.
     */
    private EditSession page;

    public ChapterSection(Book book, BookModel model, EditSession page) {
        this.book = book;
        this.model = model;
        this.page = page;
    }

    /**
     * True when the section names a collection, a book and a page.
     */
    public static boolean isValid(ChapterSection section) {
        // The model has no has-method, so it is checked directly; a null section counts as invalid
        // rather than throwing.
        return section != null && section.hasBook() && section.model != null && section.hasPage();
    }

    public Book getBook() {
        return book;
    }

    public boolean hasBook() {
        return book != null;
    }

    public BookModel getBookModel() {
        return model;
    }

    public EditSession getPage() {
        return page;
    }

    public boolean hasPage() {
        return page != null;
    }

    /**
     * The start index starts at the first item (0), and the end index is -1 until markEnd records
     * one.
     */
    private int startIndex = 0;
    private int endIndex = -1;

    /**
     * The index of the page item the section starts at.
     */
    public int getStartIndex() {
        return startIndex;
    }

    /**
     * Notes the index of the page item the section ends at.
     */
    public void markEnd(int index) {
        endIndex = index;
    }

    /**
     * The chapter (audio) of the section's page.
     */
    public Chapter getChapter() {
        // The chapter comes from the page, so the section follows whatever page setPage last put
        // in.
        return page != null ? page.getChapter() : null;
    }

    /**
     * The page the section stands at.
     */
    public EditSession getPosition() {
        return page;
    }

    public void setPage(EditSession page) {
        this.page = page;
    }
}
