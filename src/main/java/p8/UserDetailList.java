/*
 * An ArrayList of user details; create builds a detail, appends it and returns it for further
 * setup, without checking for repeated codes.
 */
package p8;

import java.util.ArrayList;

/**
 * The user details asked for on registration, in document order.
 */
public class UserDetailList extends ArrayList<UserDetail> {

	/**
	 * Adds a new user detail and returns it.
	 */
	public UserDetail create(String code, String name) {
		UserDetail detail = new UserDetail(code, name);
		add(detail);
		return detail;
	}
}
