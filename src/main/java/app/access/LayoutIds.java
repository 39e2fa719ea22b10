/*
 * Gives the account screens' layout resource ids short names, so the fragments that inflate them
 * can refer to them through this class.
 */
package app.access;

import app.R;

/**
 * Layout resource ids of the screens in app.access and app.account.
 */
public class LayoutIds {
	public static final int accountFragment = R.layout.fragment_account_home;
	public static final int signInFragment = R.layout.fragment_account_sign_in;
	public static final int signUpFragment = R.layout.fragment_account_sign_up;
	public static final int changePassword = R.layout.fragment_account_change_password;
	/**
	 * changePassword and deleteAccount lack the Fragment suffix of the others but are layouts all
	 * the same.
	 */
	public static final int changeProfileFragment = R.layout.fragment_account_change_profile;
	public static final int deleteAccount = R.layout.fragment_account_delete;
	public static final int editProfile = R.layout.fragment_account_edit_profile;
}
