/*
 * Names the three ranges of text an assistant task can apply to, and reads them from text
 * case-insensitively.
 */
package app.assistant;

/**
 * The part of the text an assistant task applies to (task context value).
 */
public enum Scope {
    CHAPTER("chapter"),
    VERSE("verse"),
    VERSES("verses");

    /**
     * The text that parse compares against.
     */
    private final String value;

    Scope(String value) {
        this.value = value;
    }

    /**
     * The scope whose value matches, ignoring case and surrounding spaces; null for a missing or
     * unknown value.
     */
    public static Scope parse(String value) {
        if (value != null) {
            for (Scope scope : values()) {
                // " Verses " is trimmed and matches VERSES. Since equalsIgnoreCase compares whole
                // strings, "verse" matches only VERSE.
                if (scope.value.equalsIgnoreCase(value.trim())) {
                    return scope;
                }
            }
        }
        return null;
    }
}
