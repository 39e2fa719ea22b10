/*
 * Keeps the id of the user the access checks matched this device to, set through setSelectedUser.
 */
package app.access;

/**
 * The user of the security config's device list that this device belongs to, once the access
 * checks have found it.
 */
public class UserStore {

	private String selectedUser;

	public void setSelectedUser(String userId) {
		this.selectedUser = userId;
	}
}
