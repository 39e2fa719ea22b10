/*
 * Keeps keyed passage texts in insertion order and finds them by key.
 */
package app.format;

import java.util.ArrayList;

/**
 * The keyed texts of a passage in order: verses ("3"), their phrases ("3a") and headings ("3s1").
 */
public class TextBlock extends ArrayList<TextBlockItem> {

    public void add(String key, String text) {
        add(new TextBlockItem(key, text));
    }

    /**
     * The first item of the key, or null.
     */
    public TextBlockItem get(String key) {
        // Linear search; when keys repeat, the earliest item added is returned.
        for (TextBlockItem item : this) {
            if (item.getKey().equals(key)) {
                return item;
            }
        }
        return null;
    }
}
