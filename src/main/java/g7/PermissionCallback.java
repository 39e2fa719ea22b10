/*
 * Receives the result of the app's access checks as one boolean.
 */
package g7;

/**
 * Told whether access to the app was granted by the access checks.
 */
public interface PermissionCallback {
	void onResult(boolean granted);
}
