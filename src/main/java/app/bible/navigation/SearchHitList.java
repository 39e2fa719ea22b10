/*
 * Hits are kept as a raw list of objects, so sortedByText casts each entry to SearchHit and fails
 * with ClassCastException on anything else.
 */
package app.bible.navigation;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Comparator;

/**
 * SearchHit entries in the order they were found.
 */
public class SearchHitList extends ArrayList {

    /**
     * A copy sorted by the entries' text as the device's language compares it (a song book's
     * songs by title); entries with the same text stay in page order.
     */
    public SearchHitList sortedByText() {
        SearchHitList sorted = new SearchHitList();
        sorted.addAll(this);
        Collator collator = Collator.getInstance();
        // Ties on text fall back to page number, so two equal titles on pages 12 and 4 sort as 4
        // and then 12.
        sorted.sort(Comparator.comparing((Object hit) -> ((SearchHit) hit).getText(), collator)
                .thenComparingInt(hit -> ((SearchHit) hit).getPageNumber()));
        return sorted;
    }
}
