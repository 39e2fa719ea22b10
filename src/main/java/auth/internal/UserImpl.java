/*
 * A parcelable user whose profile getters delegate to a primary ProviderUserInfo and whose token
 * getters delegate to the stored zzadr response. D0 rebuilds the provider lists and picks the
 * primary entry; H0 sorts enrolled factors into an AudioInfo; u0 and w0 read values parsed from
 * the response's zze string. writeToParcel and UserImplCreator share field ids 1 to 12, and the
 * package constructor restores every field from the parcel. The public constructor sets name,
 * class name and version, then relies on D0 for the provider data, leaving the response unset
 * until G0.
 */
package auth.internal;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;
import com.google.android.gms.internal.firebase_auth_api.zzadr;
import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.UserInfo;
import com.google.firebase.auth.b0_2;
import com.google.firebase.auth.i1_2;
import com.google.firebase.auth.j0_2;
import com.google.firebase.auth.m0_2;
import com.google.firebase.auth.v_2;
import com.google.firebase.auth.z_2;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class UserImpl extends FirebaseUser {
    /**
     * UserImplCreator reads back the fields writeToParcel writes, using the same ids 1 to 12.
     */
    public static final Parcelable.Creator<UserImpl> CREATOR = new UserImplCreator();
    private final String appName;
    private zzadr responseData;
    private ProviderUserInfo primaryInfo;
    private String userClassName;
    /**
     * Every entry given to D0, including the "firebase" one.
     */
    private List providerInfos;
    /**
     * Ids of the entries other than "firebase" only.
     */
    private List providerIds;
    private String version;
    /**
     * Null or true makes w0 recompute; once false it stays false.
     */
    private Boolean anonymous;
    private UserMetadata metadata;
    private boolean mfaEnabled;
    private i1_2 multiFactor;
    private AudioInfo enrolledFactors;

    UserImpl(zzadr responseData, ProviderUserInfo primaryInfo, String appName, String userClassName, List providerInfos, List providerIds, String version, Boolean anonymous, UserMetadata metadata, boolean mfaEnabled, i1_2 multiFactor, AudioInfo enrolledFactors) {
        this.responseData = responseData;
        this.primaryInfo = primaryInfo;
        this.appName = appName;
        this.userClassName = userClassName;
        this.providerInfos = providerInfos;
        this.providerIds = providerIds;
        this.version = version;
        this.anonymous = anonymous;
        this.metadata = metadata;
        this.mfaEnabled = mfaEnabled;
        this.multiFactor = multiFactor;
        this.enrolledFactors = enrolledFactors;
    }

    @Override
    public final FirebaseApp B0() {
        // Resolved from the stored name on each call rather than kept as a reference.
        return FirebaseApp.getInstance(this.appName);
    }

    @Override
    public final FirebaseUser C0() {
        this.markNotAnonymous();
        return this;
    }

    @Override
    public final synchronized FirebaseUser D0(List providerData) {
        Preconditions.checkNotNull(providerData);
        // Both lists are replaced, not appended to, and every entry must be a ProviderUserInfo or
        // the casts throw.
        this.providerInfos = new ArrayList(providerData.size());
        this.providerIds = new ArrayList(providerData.size());

        // For entries firebase, google.com and password: the firebase entry becomes primary,
        // providerIds is google.com and password, and providerInfos holds all three.
        for (int index = 0; index < providerData.size(); ++index) {
            UserInfo userInfo = (UserInfo) providerData.get(index);
            // The "firebase" entry becomes the primary info; all others are listed as providers
            if (userInfo.F().equals("firebase")) {
                this.primaryInfo = (ProviderUserInfo) userInfo;
            } else {
                this.providerIds.add(userInfo.F());
            }

            this.providerInfos.add((ProviderUserInfo) userInfo);
        }

        // A primary kept from an earlier call stays; otherwise, with no firebase entry, the first
        // item is used, which fails on an empty list.
        if (this.primaryInfo == null) {
            this.primaryInfo = (ProviderUserInfo) this.providerInfos.get(0);
        }

        return this;
    }

    @Override
    public final zzadr E0() {
        return this.responseData;
    }

    @Override
    public final String F() {
        // Like getDisplayName, getEmail and v0, this requires primaryInfo to be set.
        return this.primaryInfo.F();
    }

    @Override
    public final List F0() {
        return this.providerIds;
    }

    @Override
    public final void G0(zzadr data) {
        this.responseData = (zzadr) Preconditions.checkNotNull(data);
    }

    @Override
    public final void H0(List factors) {
        Parcelable.Creator<AudioInfo> creator = AudioInfo.CREATOR;
        AudioInfo enrolled = null;
        // Null or empty input clears enrolledFactors; items that are neither j0_2 nor m0_2 are
        // dropped.
        if (factors != null && !factors.isEmpty()) {
            List phoneFactors = new ArrayList();
            List otherFactors = new ArrayList();
            Iterator iterator = factors.iterator();

            while (iterator.hasNext()) {
                b0_2 factor = (b0_2) iterator.next();
                if (factor instanceof j0_2) {
                    phoneFactors.add((j0_2) factor);
                } else if (factor instanceof m0_2) {
                    otherFactors.add((m0_2) factor);
                }
            }

            enrolled = new AudioInfo(phoneFactors, otherFactors);
        }

        this.enrolledFactors = enrolled;
    }

    public final v_2 getMetadata() {
        return this.metadata;
    }

    public final i1_2 getMultiFactor() {
        return this.multiFactor;
    }

    public final UserImpl setVersion(String version) {
        this.version = version;
        return this;
    }

    public final UserImpl markNotAnonymous() {
        this.anonymous = Boolean.FALSE;
        return this;
    }

    public final List getEnrolledFactors() {
        // Returns a new empty list when no factors are enrolled, so callers never get null.
        return this.enrolledFactors != null ? this.enrolledFactors.i0() : new ArrayList();
    }

    public final List getProviderInfos() {
        return this.providerInfos;
    }

    public final void setMultiFactor(i1_2 multiFactor) {
        this.multiFactor = multiFactor;
    }

    public final void setMfaEnabled(boolean mfaEnabled) {
        this.mfaEnabled = mfaEnabled;
    }

    public final void setMetadata(UserMetadata metadata) {
        this.metadata = metadata;
    }

    public final boolean isMfaEnabled() {
        return this.mfaEnabled;
    }

    @Override
    public final String getDisplayName() {
        return this.primaryInfo.getDisplayName();
    }

    @Override
    public final String getEmail() {
        return this.primaryInfo.getEmail();
    }

    @Override
    public final z_2 k0() {
        // A new BaseFragment wrapping this user is made on every call.
        return new BaseFragment(this);
    }

    @Override
    public final List o0() {
        return this.providerInfos;
    }

    @Override
    public final String u0() {
        // Parses the zze string, takes its "firebase" map and returns that map's "tenant" entry;
        // null when there is no response, no zze string or no such map.
        if (this.responseData != null && this.responseData.zze() != null) {
            Map claims = (Map) TextItem.parse(this.responseData.zze()).a().get("firebase");
            return claims != null ? (String) claims.get("tenant") : null;
        } else {
            return null;
        }
    }

    @Override
    public final String v0() {
        return this.primaryInfo.i0();
    }

    @Override
    public final boolean w0() {
        // Anonymous only with at most one provider and no custom sign-in
        if (this.anonymous == null || this.anonymous) {
            // Without a response the provider is an empty string, so only the provider count
            // decides.
            zzadr data = this.responseData;
            String provider;
            if (data != null) {
                provider = TextItem.parse(data.zze()).b();
            } else {
                provider = "";
            }

            // One provider with provider "password" gives true; two providers, or provider
            // "custom", give false and fix the result.
            this.anonymous = this.providerInfos.size() <= 1 && (provider == null || !provider.equals("custom"));
        }

        return this.anonymous;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        int headerStart = SafeParcelWriter.beginObjectHeader(parcel);
        SafeParcelWriter.writeParcelable(parcel, 1, this.responseData, flags, false);
        SafeParcelWriter.writeParcelable(parcel, 2, this.primaryInfo, flags, false);
        SafeParcelWriter.writeString(parcel, 3, this.appName, false);
        SafeParcelWriter.writeString(parcel, 4, this.userClassName, false);
        SafeParcelWriter.writeTypedList(parcel, 5, this.providerInfos, false);
        SafeParcelWriter.writeStringList(parcel, 6, this.providerIds, false);
        SafeParcelWriter.writeString(parcel, 7, this.version, false);
        // Written through w0, so serialising may compute and store the anonymous flag.
        SafeParcelWriter.writeBooleanObject(parcel, 8, this.w0(), false);
        SafeParcelWriter.writeParcelable(parcel, 9, this.metadata, flags, false);
        SafeParcelWriter.writeBoolean(parcel, 10, this.mfaEnabled);
        SafeParcelWriter.writeParcelable(parcel, 11, this.multiFactor, flags, false);
        SafeParcelWriter.writeParcelable(parcel, 12, this.enrolledFactors, flags, false);
        SafeParcelWriter.finishObjectHeader(parcel, headerStart);
    }

    @Override
    public final String zze() {
        // Requires responseData, set by G0 or from the parcel, or this throws; zzf has the same
        // need.
        return this.responseData.zze();
    }

    @Override
    public final String zzf() {
        return this.responseData.zzh();
    }

    public UserImpl(FirebaseApp app, List providerData) {
        Preconditions.checkNotNull(app);
        this.appName = app.getName();
        this.userClassName = "com.google.firebase.auth.internal.DefaultFirebaseUser";
        this.version = "2";
        // D0 runs last so primaryInfo and both lists come from providerData; responseData,
        // metadata and multiFactor stay null.
        this.D0(providerData);
    }
}
