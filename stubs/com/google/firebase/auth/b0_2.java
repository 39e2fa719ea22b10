// Stand-in for Firebase Auth's MultiFactorInfo (obfuscated b0_2): one enrolled second factor,
// with its id (field 1) and display name (field 2).
package com.google.firebase.auth;

import android.os.Parcel;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

/**
 * Parcels only the id and display name, unlike Firebase's MultiFactorInfo, whose factors also
 * report an enrollment time and a factor id, and whose phone factor also carries a phone number.
 */
public abstract class b0_2 extends AbstractSafeParcelable {

    private final String uid;
    private final String displayName;

    b0_2(String uid, String displayName) {
        this.uid = uid;
        this.displayName = displayName;
    }

    /** Reads the id and display name, as written by writeToParcel. */
    static String[] read(Parcel parcel) {
        String[] fields = new String[2];
        int end = SafeParcelReader.validateObjectHeader(parcel);
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            int id = SafeParcelReader.getFieldId(header);
            if (id == 1 || id == 2) {
                fields[id - 1] = SafeParcelReader.createString(parcel, header);
            } else {
                SafeParcelReader.skipUnknownField(parcel, header);
            }
        }
        SafeParcelReader.ensureAtEnd(parcel, end);
        return fields;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        int start = SafeParcelWriter.beginObjectHeader(parcel);
        SafeParcelWriter.writeString(parcel, 1, uid, false);
        SafeParcelWriter.writeString(parcel, 2, displayName, false);
        SafeParcelWriter.finishObjectHeader(parcel, start);
    }
}
