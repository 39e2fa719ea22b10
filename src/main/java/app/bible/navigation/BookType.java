/*
 * Names the kinds of book and turns type text into one of them.
 */
package app.bible.navigation;

/**
 * The kind of a book, from the type attribute of the book element; UNDEFINED until it is set.
 */
public enum BookType {
    UNDEFINED(""),
    DEFAULT("default"),
    SONG_BOOK("song-book"),
    PICTURE_STORY("picture-story"),
    AUDIO_ONLY("audio-only"),
    BLOOM_PLAYER("bloom-player"),
    GLOSSARY("glossary"),
    QUIZ("quiz");

    private final String value;

    BookType(String value) {
        this.value = value;
    }

    /**
     * Matches the value or the constant name, ignoring case and "-"/"_"; anything else is DEFAULT.
     */
    public static BookType parse(String text) {
        // Underscores become hyphens, so "song_book", "SONG-BOOK" and " Song-Book " all give
        // SONG_BOOK. Null, "" and "song book" give DEFAULT, and UNDEFINED is never returned
        // because the loop skips it.
        String key = text != null ? text.trim().replace('_', '-') : "";
        for (BookType type : values()) {
            if (type != UNDEFINED && (type.value.equalsIgnoreCase(key)
                    || type.name().replace('_', '-').equalsIgnoreCase(key))) {
                return type;
            }
        }
        return DEFAULT;
    }
}
