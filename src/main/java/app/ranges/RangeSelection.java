/*
 * Wraps the chapter reference of one playable range; a null reference means no range was chosen.
 */
package app.ranges;

import app.bible.navigation.ChapterRequest;

/**
 * A verse range the reader plays.
 */
public class RangeSelection {

    private final ChapterRequest reference;

    public RangeSelection(ChapterRequest reference) {
        this.reference = reference;
    }

    /**
     * True when a range is chosen.
     */
    public boolean isSet() {
        return reference != null;
    }

    public ChapterRequest getReference() {
        return reference;
    }
}
