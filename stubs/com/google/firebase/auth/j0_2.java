// Stand-in for Firebase Auth's PhoneMultiFactorInfo (obfuscated j0_2): a second factor by a phone number.
package com.google.firebase.auth;

import android.os.Parcel;
import android.os.Parcelable;

public final class j0_2 extends b0_2 {

    public static final Parcelable.Creator<j0_2> CREATOR = new Parcelable.Creator<j0_2>() {
        @Override
        public j0_2 createFromParcel(Parcel parcel) {
            String[] fields = read(parcel);
            return new j0_2(fields[0], fields[1]);
        }

        @Override
        public j0_2[] newArray(int size) {
            return new j0_2[size];
        }
    };

    public j0_2(String uid, String displayName) {
        super(uid, displayName);
    }
}
