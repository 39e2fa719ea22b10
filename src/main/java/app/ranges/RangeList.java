/*
 * An ordered list of verse ranges in which index 0 is the current one.
 */
package app.ranges;

import java.util.ArrayList;

/**
 * The verse ranges the reader plays; the first is the one being played.
 */
public class RangeList extends ArrayList<RangeSelection> {

    /**
     * The range being played; one that is not set when there is none.
     */
    public RangeSelection getCurrent() {
        // Gives a fresh unset range when the list is empty, so callers test isSet instead of
        // checking for null.
        return isEmpty() ? new RangeSelection(null) : get(0);
    }
}
