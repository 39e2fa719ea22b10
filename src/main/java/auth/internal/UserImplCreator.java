/*
 * Reads back a UserImpl written by its writeToParcel, matching field ids 1 to 12 to the package
 * constructor's arguments. It walks field headers up to the end offset from validateObjectHeader,
 * sending each id to the matching reader and skipping unknown ids, then ensureAtEnd confirms the
 * position before the object is built.
 */
package auth.internal;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.internal.firebase_auth_api.zzadr;
import com.google.firebase.auth.i1_2;

import java.util.ArrayList;

public final class UserImplCreator implements Parcelable.Creator {

    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.validateObjectHeader(parcel);
        // Absent fields keep these defaults: null for objects and false for mfaEnabled.
        zzadr responseData = null;
        ProviderUserInfo primaryInfo = null;
        String appName = null;
        String userClassName = null;
        ArrayList providerInfos = null;
        ArrayList providerIds = null;
        String version = null;
        // Stays null when field 8 is missing, which makes UserImpl's w0 compute it on first use.
        Boolean anonymous = null;
        UserMetadata metadata = null;
        i1_2 multiFactor = null;
        AudioInfo enrolledFactors = null;
        boolean mfaEnabled = false;

        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            switch (SafeParcelReader.getFieldId(header)) {
                case 1:
                    responseData = SafeParcelReader.createParcelable(parcel, header, zzadr.CREATOR);
                    break;
                case 2:
                    primaryInfo = SafeParcelReader.createParcelable(parcel, header, ProviderUserInfo.CREATOR);
                    break;
                case 3:
                    appName = SafeParcelReader.createString(parcel, header);
                    break;
                case 4:
                    userClassName = SafeParcelReader.createString(parcel, header);
                    break;
                case 5:
                    // Provider lists are taken as written; D0's choice of primary entry is not run
                    // again.
                    providerInfos = SafeParcelReader.createTypedList(parcel, header, ProviderUserInfo.CREATOR);
                    break;
                case 6:
                    providerIds = SafeParcelReader.createStringList(parcel, header);
                    break;
                case 7:
                    version = SafeParcelReader.createString(parcel, header);
                    break;
                case 8:
                    anonymous = SafeParcelReader.readBooleanObject(parcel, header);
                    break;
                case 9:
                    metadata = SafeParcelReader.createParcelable(parcel, header, UserMetadata.CREATOR);
                    break;
                case 10:
                    mfaEnabled = SafeParcelReader.readBoolean(parcel, header);
                    break;
                case 11:
                    multiFactor = SafeParcelReader.createParcelable(parcel, header, i1_2.CREATOR);
                    break;
                case 12:
                    enrolledFactors = SafeParcelReader.createParcelable(parcel, header, AudioInfo.CREATOR);
                    break;
                default:
                    // Skipping unknown ids lets a parcel with extra fields still decode.
                    SafeParcelReader.skipUnknownField(parcel, header);
            }
        }

        // Throws if reading overran or stopped short of the end offset.
        SafeParcelReader.ensureAtEnd(parcel, end);
        // Arguments are passed in field id order, 1 through 12, which is also the constructor's
        // parameter order.
        return new UserImpl(responseData, primaryInfo, appName, userClassName, providerInfos, providerIds, version, anonymous, metadata, mfaEnabled, multiFactor, enrolledFactors);
    }

    @Override
    public final Object[] newArray(int size) {
        return new UserImpl[size];
    }
}
