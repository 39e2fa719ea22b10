package app.plans;

import app.bible.navigation.VerseRange;

/**
 * One reading of a reading plan.
 */
public class PlanReading {

    private final VerseRange range;

    public PlanReading(VerseRange range) {
        this.range = range;
    }

    /**
     * The verses of the reading; null for whole chapters.
     */
    public VerseRange getRange() {
        return range;
    }
}
