// Stand-in for EmailAuthProvider and its credential (obfuscated h_2): a(email, password) makes
// the credential that re-authenticates a user.
package com.google.firebase.auth;

public class h_2 {

    final String email;
    final String password;

    private h_2(String email, String password) {
        this.email = email;
        this.password = password;
    }

    public static h_2 a(String email, String password) {
        return new h_2(email, password);
    }
}
