package book;

/**
 * An element of a page: text or picture with its caption.
 */
public class PageElement {
}
