/*
 * Joins h_2 with a zero-argument function and adds get().
 */
package l6;

public interface f extends h_2, kotlin.jvm.functions.Function0 {
    Object get();
}
