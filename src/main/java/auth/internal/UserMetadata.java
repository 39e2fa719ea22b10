/*
 * Immutable pair of long timestamps, last sign-in and creation, that can be exported as JSON or
 * written to a SafeParcel.
 */
package auth.internal;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;
import com.google.firebase.auth.v_2;

import org.json.JSONException;
import org.json.JSONObject;

public final class UserMetadata implements v_2 {
    /**
     * Reading goes through Chapter; writeToParcel stores the two timestamps under ids 1 and 2.
     */
    public static final Parcelable.Creator<UserMetadata> CREATOR = new Chapter();
    private final long lastSignInTimestamp;
    private final long creationTimestamp;

    public UserMetadata(long lastSignInTimestamp, long creationTimestamp) {
        this.lastSignInTimestamp = lastSignInTimestamp;
        this.creationTimestamp = creationTimestamp;
    }

    public final JSONObject toJson() {
        JSONObject json = new JSONObject();

        try {
            json.put("lastSignInTimestamp", this.lastSignInTimestamp);
            json.put("creationTimestamp", this.creationTimestamp);
        } catch (JSONException e) {
        }

        return json;
    }

    @Override
    public final int describeContents() {
        // Zero: no special contents such as file descriptors.
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        int headerStart = SafeParcelWriter.beginObjectHeader(parcel);
        // Last sign-in takes id 1 and creation id 2; a reader must use the same ids.
        SafeParcelWriter.writeLong(parcel, 1, this.lastSignInTimestamp);
        SafeParcelWriter.writeLong(parcel, 2, this.creationTimestamp);
        SafeParcelWriter.finishObjectHeader(parcel, headerStart);
    }
}
