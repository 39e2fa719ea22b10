/*
 * Holds one page element's caption, fixed when the element is created.
 */
package book;

/**
 * An element of a page: text or picture with its caption.
 */
public class PageElement {

    private final String caption;

    public PageElement(String caption) {
        this.caption = caption;
    }

    public String getCaption() {
        return caption;
    }
}
