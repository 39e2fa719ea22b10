// Stand-in for the Realtime Database's DatabaseError (obfuscated x1.a_2): code f() and message g().
package x1;

public class a_2 {

    private final int code;
    private final String message;

    public a_2(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int f() {
        return code;
    }

    public String g() {
        return message;
    }
}
