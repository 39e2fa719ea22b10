// Stand-in for Firebase Auth's internal list of a user's enrolled second factors (outside library;
// the name is the one UserImpl uses): phone factors (field 1) and others (field 2); i0() gives both.
package auth.internal;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;
import com.google.firebase.auth.j0_2;
import com.google.firebase.auth.m0_2;

import java.util.ArrayList;
import java.util.List;

final class AudioInfo extends AbstractSafeParcelable {

    public static final Parcelable.Creator<AudioInfo> CREATOR = new Parcelable.Creator<AudioInfo>() {
        @Override
        public AudioInfo createFromParcel(Parcel parcel) {
            List phoneFactors = null;
            List otherFactors = null;
            int end = SafeParcelReader.validateObjectHeader(parcel);
            while (parcel.dataPosition() < end) {
                int header = SafeParcelReader.readHeader(parcel);
                switch (SafeParcelReader.getFieldId(header)) {
                    case 1:
                        phoneFactors = SafeParcelReader.createTypedList(parcel, header, j0_2.CREATOR);
                        break;
                    case 2:
                        otherFactors = SafeParcelReader.createTypedList(parcel, header, m0_2.CREATOR);
                        break;
                    default:
                        SafeParcelReader.skipUnknownField(parcel, header);
                }
            }
            SafeParcelReader.ensureAtEnd(parcel, end);
            return new AudioInfo(phoneFactors, otherFactors);
        }

        @Override
        public AudioInfo[] newArray(int size) {
            return new AudioInfo[size];
        }
    };

    private final List phoneFactors;
    private final List otherFactors;

    AudioInfo(List phoneFactors, List otherFactors) {
        this.phoneFactors = phoneFactors != null ? phoneFactors : new ArrayList();
        this.otherFactors = otherFactors != null ? otherFactors : new ArrayList();
    }

    List i0() {
        List all = new ArrayList(phoneFactors);
        all.addAll(otherFactors);
        return all;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        int start = SafeParcelWriter.beginObjectHeader(parcel);
        SafeParcelWriter.writeTypedList(parcel, 1, phoneFactors, false);
        SafeParcelWriter.writeTypedList(parcel, 2, otherFactors, false);
        SafeParcelWriter.finishObjectHeader(parcel, start);
    }
}
