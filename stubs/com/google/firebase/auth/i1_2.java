// Stand-in for the multi-factor state that Firebase Auth keeps with a user (obfuscated i1_2); the
// stand-in's accounts have no second factors, so it carries nothing.
package com.google.firebase.auth;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

public final class i1_2 extends AbstractSafeParcelable {

    public static final Parcelable.Creator<i1_2> CREATOR = new Parcelable.Creator<i1_2>() {
        @Override
        public i1_2 createFromParcel(Parcel parcel) {
            int end = SafeParcelReader.validateObjectHeader(parcel);
            while (parcel.dataPosition() < end) {
                SafeParcelReader.skipUnknownField(parcel, SafeParcelReader.readHeader(parcel));
            }
            SafeParcelReader.ensureAtEnd(parcel, end);
            return new i1_2();
        }

        @Override
        public i1_2[] newArray(int size) {
            return new i1_2[size];
        }
    };

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        SafeParcelWriter.finishObjectHeader(parcel, SafeParcelWriter.beginObjectHeader(parcel));
    }
}
