/*
 * Looks up the active network through ConnectivityManager and reports at once, on the calling
 * thread, whether that network is connected.
 */
package app.platform;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Checks that the app may download now: the device has a connected network.
 */
public class PermissionChecker {

	public interface PermissionCallback {
		void onResult(boolean grantedFlag);
	}

	public void check(Activity activity, PermissionCallback callback) {
		ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing manager and a missing active network both lead to false.
		NetworkInfo network = manager != null ? manager.getActiveNetworkInfo() : null;
		callback.onResult(network != null && network.isConnected());
	}
}
