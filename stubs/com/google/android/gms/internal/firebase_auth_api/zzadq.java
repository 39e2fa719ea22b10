// Stand-in for the sign-in service's reCAPTCHA configuration (obfuscated zzadq): zza() is the
// reCAPTCHA Enterprise site key, zzc() whether there is one.
package com.google.android.gms.internal.firebase_auth_api;

public final class zzadq {

    private final String siteKey;

    public zzadq(String siteKey) {
        this.siteKey = siteKey;
    }

    public String zza() {
        return siteKey;
    }

    public boolean zzc() {
        return !zzac.zzd(siteKey);
    }
}
