package app.bible.navigation;

import java.util.ArrayList;

/**
 * Refs in the order they were added.
 */
public class RefBuilder extends ArrayList {

    public Ref addRef(String marker, String text) {
        Ref ref = new Ref(marker, text);
        add(ref);
        return ref;
    }
}
