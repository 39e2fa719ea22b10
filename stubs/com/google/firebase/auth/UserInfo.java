// Stand-in for Firebase Auth's UserInfo: a user's data from one sign-in provider; F() is the
// provider id.
package com.google.firebase.auth;

public interface UserInfo {

    String F();

    String getDisplayName();

    String getEmail();
}
