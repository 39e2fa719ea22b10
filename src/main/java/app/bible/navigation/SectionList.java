/*
 * Both lookups walk the sections in list order and return the first match, so when keys or numbers
 * repeat, the later sections are never found.
 */
package app.bible.navigation;

import java.util.ArrayList;

/**
 * The sections of a book.
 */
public class SectionList extends ArrayList<Section> {

    /**
     * The section of the key, ignoring case; null when there is none.
     */
    public Section forKey(String key) {
        for (Section section : this) {
            // A null key matches nothing, since equalsIgnoreCase is false for null.
            if (section.getKey().equalsIgnoreCase(key)) {
                return section;
            }
        }
        return null;
    }

    public Section getSection(int number) {
        for (Section section : this) {
            if (section.getNumber() == number) {
                return section;
            }
        }
        return null;
    }
}
