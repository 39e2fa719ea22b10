// Stand-in for Firebase Auth's MultiFactor (obfuscated z_2): a user's second sign-in factors; the
// stand-in's accounts have none.
package com.google.firebase.auth;

public abstract class z_2 {
}
