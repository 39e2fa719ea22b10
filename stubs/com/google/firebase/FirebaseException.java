// Stand-in for Firebase's base exception (outside library): the error of a failed service call.
package com.google.firebase;

public class FirebaseException extends Exception {

    public FirebaseException(String message) {
        // FirebaseException rejects an empty message, while this stub passes any message on.
        super(message);
    }
}
