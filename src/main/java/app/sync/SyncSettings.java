/*
 * Holds the signed-in user's id, e-mail and display name as plain mutable fields, each null until
 * its setter is called.
 */
package app.sync;

/**
 * The signed-in user: id, e-mail and display name.
 */
public class SyncSettings {

	private String uid;
	private String email;
	private String displayName;

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}
}
