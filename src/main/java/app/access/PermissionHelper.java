/*
 * Wraps the AndroidX compat calls that check and request one runtime permission for the activity
 * it was made with.
 */
package app.access;

import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * Checks and requests Android runtime permissions for an activity; the answer comes to the
 * activity's onRequestPermissionsResult with the request code.
 */
public class PermissionHelper {

	private final Activity activity;

	public PermissionHelper(Activity activity) {
		this.activity = activity;
	}

	public boolean hasPermission(String permission) {
		// Anything other than granted, including denied, counts as not having the permission.
		return ContextCompat.checkSelfPermission(activity, permission) ==
				PackageManager.PERMISSION_GRANTED;
	}

	public void requestPermission(String permission, int requestCode) {
		// Asks for one permission per request; the answer arrives later on the activity.
		ActivityCompat.requestPermissions(activity, new String[] { permission }, requestCode);
	}
}
