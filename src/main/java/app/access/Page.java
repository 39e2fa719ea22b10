/*
 * Collects the identifiers of this device that the access checks use. On Android 9 and older it
 * first tries the IMEI through the telephony service, which needs the phone-state permission that
 * requestPermission asks for under code 200. The Android id is added on every version. Each call
 * reads the identifiers again.
 */
package app.access;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The device registry: the identifiers of this device that the access checks compare with the
 * devices of the security config and turn into access codes. They are the IMEI, when the phone
 * permission lets it be read (Android 9 and older), then the Android id.
 */
public class Page {

	/** Request code of the phone permission; its result goes back to the access checks. */
	public static final int PERMISSION_REQUEST_CODE = 200;

	private final Context context;

	public Page(Context context) {
		// Keeps the application context, so the registry, which the application holds, does not
		// hold an activity.
		this.context = context.getApplicationContext();
	}

	/**
	 * The identifiers of this device that can be read now, the IMEI first; empty when none.
	 */
	@SuppressLint({"HardwareIds", "MissingPermission"})
	public List<String> getDeviceIds() {
		List<String> ids = new ArrayList<>();
		if (requiresPermission()) {
			try {
				TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
				// A missing telephony service or an empty IMEI leaves the IMEI out, as a missing
				// permission does.
				String imei = tm != null ? tm.getDeviceId() : null;
				if (imei != null && !imei.isEmpty())
					ids.add(imei);
			} catch (SecurityException e) {
				// no phone permission: the IMEI is left out
			}
		}
		String androidId = Settings.Secure.getString(context.getContentResolver(),
				Settings.Secure.ANDROID_ID);
		if (androidId != null && !androidId.isEmpty())
			ids.add(androidId);
		return ids;
	}

	/**
	 * Reads all the identifiers again, IMEI included, only to test whether there are any.
	 */
	public boolean hasDeviceIds() {
		return !getDeviceIds().isEmpty();
	}

	/**
	 * True when a permission is needed to read all the identifiers (the IMEI, up to Android 9).
	 */
	public boolean requiresPermission() {
		// Q is Android 10; from that version on the IMEI is not read at all.
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.Q;
	}

	public boolean isPermitted(PermissionHelper helper) {
		return helper.hasPermission(Manifest.permission.READ_PHONE_STATE);
	}

	public void requestPermission(PermissionHelper helper) {
		helper.requestPermission(Manifest.permission.READ_PHONE_STATE, PERMISSION_REQUEST_CODE);
	}
}
