/*
 * Keeps Refs in the order they were added, with a set of tag names and two flags. addRef creates
 * and appends a Ref in one call. getLast gives the newest item, or null when the list is empty.
 */
package app.bible.navigation;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * Refs in the order they were added.
 */
public class RefBuilder extends ArrayList<Ref> {

    /**
     * hasTag checks this set with exact, case-sensitive names.
     */
    private final Set<String> tags = new HashSet<>();
    private boolean marked = false;
    private boolean skipped = false;

    public Ref addRef(String marker, String text) {
        Ref ref = new Ref(marker, text);
        add(ref);
        // The new Ref is returned so the caller can keep appending continuation lines to it.
        return ref;
    }

    /**
     * True when the list is tagged with the name, such as "Sidebar" for the content of a sidebar.
     */
    public boolean hasTag(String tag) {
        return tags.contains(tag);
    }

    public boolean isSingle() {
        return size() == 1;
    }

    public boolean isMarked() {
        return marked;
    }

    public boolean isSkipped() {
        return skipped;
    }

    public Ref getLast() {
        return isEmpty() ? null : get(size() - 1);
    }
}
