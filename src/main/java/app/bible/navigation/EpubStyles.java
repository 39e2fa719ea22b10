/*
 * A plain list of style lines kept in the order they were added; addStyle just appends.
 */
package app.bible.navigation;

import java.util.ArrayList;

/**
 * The style lines given in the epub element of a book or book collection.
 */
public class EpubStyles extends ArrayList {

    public void addStyle(String style) {
        add(style);
    }
}
