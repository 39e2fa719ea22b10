package l6;

/**
 * Describes the visibility (access) of a declaration.
 */
public enum j_2 {
    PUBLIC,
    PROTECTED,
    INTERNAL,
    PRIVATE;

    /**
     * f is built once from values(), so it follows the declaration order above.
     */
    private static final kotlin.enums.EnumEntries f = kotlin.enums.EnumEntriesKt.enumEntries(values());
}
