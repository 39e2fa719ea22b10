package navigation;

/**
 * A position the reader pager scrolls to or plays from.
 */
public class ScrollTarget {
}
