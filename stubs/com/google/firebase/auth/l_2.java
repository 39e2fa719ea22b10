// Stand-in for FirebaseAuthException (obfuscated l_2): a sign-in service error; a() is its code,
// such as ERROR_WRONG_PASSWORD.
package com.google.firebase.auth;

import com.google.firebase.FirebaseException;

public class l_2 extends FirebaseException {

    private final String errorCode;

    public l_2(String errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public String a() {
        return errorCode;
    }
}
