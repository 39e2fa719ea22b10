package app.ranges;

import java.util.ArrayList;

/**
 * The verse ranges the reader plays, and the one being played.
 */
public class RangeList extends ArrayList<RangeSelection> {

    private RangeSelection current = new RangeSelection(null);

    /**
     * The range being played; one that is not set when none is chosen.
     */
    public RangeSelection getCurrent() {
        return current;
    }

    public void setCurrent(RangeSelection range) {
        current = range != null ? range : new RangeSelection(null);
    }
}
