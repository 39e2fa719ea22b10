/*
 * Rebuilds a SignInData from a SafeParcel. validateObjectHeader yields the end offset, then each
 * field header is read and routed by id: 1 and 2 as strings, 3 and 4 as typed factor lists, 5 as a
 * UserImpl. Other ids are skipped, and any id never seen leaves its value null. ensureAtEnd then
 * checks that reading stopped exactly at the end offset before the constructor runs.
 */
package auth.internal;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.firebase.auth.j0_2;
import com.google.firebase.auth.m0_2;

import java.util.ArrayList;

public final class SignInDataCreator implements Parcelable.Creator {

    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.validateObjectHeader(parcel);
        String firstField = null;
        String secondField = null;
        ArrayList phoneFactors = null;
        ArrayList otherFactors = null;
        UserImpl user = null;

        // Loops until the read position reaches the object's end, so fields may arrive in any
        // order and a repeated id keeps its last value.
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            switch (SafeParcelReader.getFieldId(header)) {
                case 1:
                    firstField = SafeParcelReader.createString(parcel, header);
                    break;
                case 2:
                    secondField = SafeParcelReader.createString(parcel, header);
                    break;
                case 3:
                    phoneFactors = SafeParcelReader.createTypedList(parcel, header, j0_2.CREATOR);
                    break;
                case 4:
                    otherFactors = SafeParcelReader.createTypedList(parcel, header, m0_2.CREATOR);
                    break;
                case 5:
                    user = SafeParcelReader.createParcelable(parcel, header, UserImpl.CREATOR);
                    break;
                // Skipping unknown ids lets a parcel carrying extra fields still decode.
                default:
                    SafeParcelReader.skipUnknownField(parcel, header);
            }
        }

        SafeParcelReader.ensureAtEnd(parcel, end);
        return new SignInData(firstField, secondField, phoneFactors, otherFactors, user);
    }

    @Override
    public final Object[] newArray(int size) {
        return new SignInData[size];
    }
}
