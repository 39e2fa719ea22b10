/*
 * Combines d_2 and a_2 and adds a string accessor, b.
 */
package l6;

public interface c_2 extends d_2, a_2 {

    String b();
}
