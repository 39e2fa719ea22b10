// Stand-in for Firebase Auth's TotpMultiFactorInfo (obfuscated m0_2): a second factor by an authenticator app.
package com.google.firebase.auth;

import android.os.Parcel;
import android.os.Parcelable;

public final class m0_2 extends b0_2 {

    public static final Parcelable.Creator<m0_2> CREATOR = new Parcelable.Creator<m0_2>() {
        @Override
        public m0_2 createFromParcel(Parcel parcel) {
            String[] fields = read(parcel);
            return new m0_2(fields[0], fields[1]);
        }

        @Override
        public m0_2[] newArray(int size) {
            return new m0_2[size];
        }
    };

    public m0_2(String uid, String displayName) {
        super(uid, displayName);
    }
}
