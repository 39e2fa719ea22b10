/*
 * A list of glossary keywords whose positions are the entry numbers. A word is looked up by a scan
 * that ignores case.
 */
package app.bible.navigation;

import java.util.ArrayList;

/**
 * The keywords of a glossary, in the order of its entries.
 */
public class GlossaryIndex extends ArrayList<String> {

    /**
     * The number of the entry of the word, ignoring case; -1 when there is none.
     */
    public int findIndex(String word) {
        for (int i = 0; i < size(); i++) {
            // Only the searched word is trimmed, not the stored keywords; a null word matches
            // nothing, and with duplicates the first entry wins.
            if (get(i).equalsIgnoreCase(word != null ? word.trim() : null)) {
                return i;
            }
        }
        return -1;
    }
}
