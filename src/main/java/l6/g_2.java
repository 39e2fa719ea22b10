/*
 * Joins h_2 with a two-argument function; a() returns the nested a_2.
 */
package l6;

import kotlin.jvm.functions.Function2;

public interface g_2 extends h_2, Function2 {

    public interface a_2 extends e_2, Function2 {
    }

    a_2 a();

    Object e(Object first, Object second);
}
