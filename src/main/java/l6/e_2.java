package l6;

/**
 * Adds five modifier flags to b_2 and kotlin.Function; each is a plain boolean query.
 */
public interface e_2 extends b_2, kotlin.Function {
    /** Returns `true` if this is an _external_ function. */
    boolean isExternal();

    /** Returns `true` if this is an _infix_ function. */
    boolean isInfix();

    /** Returns `true` if this is an _inline_ function. */
    boolean isInline();

    /** Returns `true` if this is an _operator_ function. */
    boolean isOperator();

    /** Returns `true` if this is a _suspend_ function. */
    boolean isSuspend();
}
