package app.bible.navigation;

import java.util.ArrayList;

/**
 * SearchHit entries in the order they were found.
 */
public class SearchHitList extends ArrayList {
}
