/*
 * Immutable pair set once in the constructor: a ChapterRequest naming where the verse is, and its
 * HTML context; both are returned as given, with no checks.
 */
package app.bible.navigation;

/**
 * One verse found by a search: its reference and its text with the match marked.
 */
public class SearchResult {

    private final ChapterRequest reference;
    private final String context;

    public SearchResult(ChapterRequest reference, String context) {
        this.reference = reference;
        this.context = context;
    }

    /**
     * The collection, book, chapter and verse of the hit.
     */
    public ChapterRequest getReference() {
        return reference;
    }

    /**
     * The verse text as HTML, the matched text in a span of class "search-match".
     */
    public String getContext() {
        return context;
    }
}
