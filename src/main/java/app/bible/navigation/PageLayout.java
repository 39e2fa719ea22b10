/*
 * Holds the audio layout of a picture story. Each constant keeps its text value, and parse maps
 * free text to a constant, so a missing or unknown value becomes NONE.
 */
package app.bible.navigation;

/**
 * How the audio of a picture story is laid out (audio-story-book mode): one file for the whole
 * story, or one file per phrase; NONE when not given.
 */
public enum PageLayout {
    NONE(""),
    SINGLE_FILE("single-file"),
    FILE_PER_PHRASE("file-per-phrase");

    private final String value;

    PageLayout(String value) {
        this.value = value;
    }

    /**
     * Matches the value or the constant name, ignoring case and "-"/"_"; anything else is NONE.
     */
    public static PageLayout parse(String text) {
        // Null becomes "", and underscores become hyphens, so "single_file", "SINGLE-FILE" and
        // "Single_File" all give SINGLE_FILE.
        String key = text != null ? text.trim().replace('_', '-') : "";
        for (PageLayout layout : values()) {
            // NONE is skipped, so an empty key and the word "none" both reach the NONE fallback
            // below.
            if (layout != NONE && (layout.value.equalsIgnoreCase(key)
                    || layout.name().replace('_', '-').equalsIgnoreCase(key))) {
                return layout;
            }
        }
        return NONE;
    }
}
