// Stand-in for Firebase Auth's internal reader of user metadata (outside library; the name is the
// one UserMetadata uses): fields 1 (last sign-in) and 2 (creation), as UserMetadata writes them.
package auth.internal;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

final class Chapter implements Parcelable.Creator<UserMetadata> {

    @Override
    public UserMetadata createFromParcel(Parcel parcel) {
        long lastSignIn = 0;
        long creation = 0;
        int end = SafeParcelReader.validateObjectHeader(parcel);
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            switch (SafeParcelReader.getFieldId(header)) {
                case 1:
                    lastSignIn = SafeParcelReader.readLong(parcel, header);
                    break;
                case 2:
                    creation = SafeParcelReader.readLong(parcel, header);
                    break;
                default:
                    SafeParcelReader.skipUnknownField(parcel, header);
            }
        }
        SafeParcelReader.ensureAtEnd(parcel, end);
        return new UserMetadata(lastSignIn, creation);
    }

    @Override
    public UserMetadata[] newArray(int size) {
        return new UserMetadata[size];
    }
}
