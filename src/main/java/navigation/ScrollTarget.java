/*
 * Wraps an element id and compares targets by that id.
 */
package navigation;

/**
 * A position the reader pager scrolls to or plays from: the id of an element of the page.
 */
public class ScrollTarget {

    private final String id;

    public ScrollTarget(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    /**
     * Targets are the same when they name the same element.
     */
    public boolean isSameAs(ScrollTarget other) {
        // Identity is checked first, so a target with a null id is still the same as itself;
        // otherwise both ids must be non-null and equal.
        return other == this || (other != null && id != null && id.equals(other.id));
    }
}
