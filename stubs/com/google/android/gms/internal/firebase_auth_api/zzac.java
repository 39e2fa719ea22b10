// Stand-in for Firebase Auth's internal string helper (obfuscated zzac): zzd() is "null or empty".
package com.google.android.gms.internal.firebase_auth_api;

public final class zzac {

    private zzac() {
    }

    public static boolean zzd(String value) {
        return value == null || value.isEmpty();
    }
}
