/*
 * Decides whether an action that depends on storage may go ahead now, and asks for the missing
 * Android permission when it may not. A false answer means a request was made or will be made; the
 * caller resumes the action from the activity's onRequestPermissionsResult under the request code
 * it passed.
 */
package app.access;

import android.Manifest;
import android.app.Activity;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import app.common.ChapterFilter;
import media.ContentSource;

/**
 * The storage permissions the reader needs before it reads audio kept on the device or writes a
 * file to share, asked for with a request code of the reader (the device registry asks with 200).
 * An action may go ahead when the device needs no permission for it or the permission is granted;
 * otherwise the permission is asked for and the answer comes to the activity's
 * onRequestPermissionsResult with the request code.
 */
public class AccessChecker {

	private final PermissionHelper helper;

	public AccessChecker(Activity activity) {
		this.helper = new PermissionHelper(activity);
	}

	/**
	 * Writing a file to share: a permission up to Android 9; scoped storage needs none.
	 */
	public boolean isAllowed(int requestCode) {
		// With scoped storage no permission is checked; otherwise the write permission must
		// already be granted.
		if (MediaFileManager.supportsScopedStorage()
				|| helper.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			return true;
		}
		helper.requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, requestCode);
		return false;
	}

	/**
	 * Audio of a device folder needs the permission to read audio (Android 13 and later) or the
	 * storage; audio of other sources needs none. A missing permission is asked for after
	 * delayMillis, once the screen has settled.
	 */
	public boolean canStart(ContentSource source, int requestCode, int delayMillis) {
		// A null source, or a source of any type but FOLDER, is allowed at once.
		if (source == null || source.getSourceType() != ChapterFilter.FOLDER) {
			return true;
		}
		final String permission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
				? Manifest.permission.READ_MEDIA_AUDIO : Manifest.permission.READ_EXTERNAL_STORAGE;
		if (helper.hasPermission(permission)) {
			return true;
		}
		// The request is posted to the main thread to run after delayMillis, while false is
		// returned at once.
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				helper.requestPermission(permission, requestCode);
			}
		}, delayMillis);
		return false;
	}
}
