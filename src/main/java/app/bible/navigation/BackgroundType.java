/*
 * Parses a background value to its constant, ignoring case. No constants are declared, so the loop
 * in parse never finds a match and parse returns null for any input.
 */
package app.bible.navigation;

/**
 * The background of a chapter's audio (audio background attribute). No values are known from the
 * first commit, so every value parses to null.
 */
public enum BackgroundType {
    ;

    private final String value;

    BackgroundType(String value) {
        this.value = value;
    }

    /**
     * The type whose value matches, ignoring case; null for a missing or unknown value.
     */
    public static BackgroundType parse(String value) {
        for (BackgroundType type : values()) {
            if (type.value.equalsIgnoreCase(value)) {
                return type;
            }
        }
        return null;
    }
}
