package navigation;

/**
 * A position the reader pager scrolls to or plays from.
 */
public class ScrollTarget {

    /**
     * A target is the same as itself only; it holds no position of its own to compare.
     */
    public boolean isSameAs(ScrollTarget other) {
        return other == this;
    }
}
