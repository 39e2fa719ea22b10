// Stand-in for FirebaseUserMetadata (obfuscated v_2): when a user was created and last signed in.
package com.google.firebase.auth;

import android.os.Parcelable;

public interface v_2 extends Parcelable {
}
