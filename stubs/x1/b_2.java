// Stand-in for the Realtime Database's DatabaseException (obfuscated x1.b_2): an invalid path.
package x1;

public class b_2 extends RuntimeException {

    public b_2(String message) {
        super(message);
    }
}
