/*
 * Plain holder filled through setters: page number, page title and text start at 0 and null until
 * set, and only the page number and the text can be read back.
 */
package app.bible.navigation;

/**
 * One entry found in a book, such as a section heading of a page.
 */
public class SearchHit {

    private int pageNumber;
    private String pageTitle;
    private String text;

    public int getPageNumber() {
        return pageNumber;
    }

    public void setPageNumber(int pageNumber) {
        this.pageNumber = pageNumber;
    }

    public void setPageTitle(String pageTitle) {
        this.pageTitle = pageTitle;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
