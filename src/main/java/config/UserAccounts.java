/*
 * Reports where user records are kept; the location starts as TOP_LEVEL and has no setter.
 */
package config;

import c8.UserScope;

/**
 * The app's user accounts: where the users' records are kept in the database.
 */
public class UserAccounts
{
	private UserScope usersLocation = UserScope.TOP_LEVEL;

	public UserScope getUsersLocation()
	{
		return usersLocation;
	}
}
