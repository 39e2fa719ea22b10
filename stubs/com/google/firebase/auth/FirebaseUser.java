// Stand-in for Firebase Auth's FirebaseUser (outside library): the signed-in user. The stand-in's
// user is auth.internal.UserImpl; the account calls (i0 delete, x0 re-authenticate, y0 password,
// z0 e-mail, A0 profile) go to the in-memory accounts of the stand-in FirebaseAuth.
package com.google.firebase.auth;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.internal.firebase_auth_api.zzadr;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;

import java.util.List;

public abstract class FirebaseUser extends AbstractSafeParcelable implements UserInfo {

    public abstract FirebaseApp B0();

    public abstract FirebaseUser C0();

    public abstract FirebaseUser D0(List providerData);

    public abstract zzadr E0();

    public abstract List F0();

    public abstract void G0(zzadr data);

    public abstract void H0(List factors);

    public abstract z_2 k0();

    public abstract List o0();

    public abstract String u0();

    /** The user's id. */
    public abstract String v0();

    public abstract boolean w0();

    public abstract String zze();

    public abstract String zzf();

    private FirebaseAuth auth() {
        return FirebaseAuth.getInstance(B0());
    }

    public Task i0() {
        return auth().delete(this);
    }

    public Task x0(h_2 credential) {
        return auth().reauthenticate(this, credential);
    }

    public Task y0(String password) {
        return auth().updatePassword(this, password);
    }

    public Task z0(String email) {
        return auth().updateEmail(this, email);
    }

    public Task A0(p0_2 request) {
        return auth().updateProfile(this, request);
    }
}
