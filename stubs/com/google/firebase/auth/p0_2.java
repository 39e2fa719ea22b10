// Stand-in for UserProfileChangeRequest (obfuscated p0_2) and its builder a_2: b(name) sets the
// display name, a() builds the request.
package com.google.firebase.auth;

public class p0_2 {

    final String displayName;

    private p0_2(String displayName) {
        this.displayName = displayName;
    }

    public static class a_2 {

        private String displayName;

        public a_2 b(String displayName) {
            this.displayName = displayName;
            return this;
        }

        public p0_2 a() {
            return new p0_2(displayName);
        }
    }
}
