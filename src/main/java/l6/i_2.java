/*
 * Annotated element with no members of its own; b_2.getReturnType returns this type.
 */
package l6;

public interface i_2 extends a_2 {}
