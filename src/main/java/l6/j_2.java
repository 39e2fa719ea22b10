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
    private static final z5.a_2 f = z5.b_2.a(values());
}
