package app.access;

import app.R;

/**
 * View ids of the screens in app.access and app.account, and of the reader screen.
 */
public class ViewIds {
	// Account screens
	public static final int accountSwitcher = R.id.account_switcher;
	public static final int signedOutView = R.id.account_signed_out;
	public static final int signedInView = R.id.account_signed_in;
	public static final int loginHeadingText = R.id.account_login_heading;
	public static final int loginInfoText = R.id.account_login_info;
	public static final int signInButton = R.id.account_sign_in_button;
	public static final int signUpButton = R.id.account_sign_up_button;
	public static final int signOutButton = R.id.account_sign_out_button;
	public static final int userNameText = R.id.account_user_name;
	public static final int userEmailText = R.id.account_user_email;
	public static final int loggedInInfoText = R.id.account_logged_in_info;
	public static final int changeProfileButton = R.id.account_change_profile_button;
	public static final int changePasswordButton = R.id.account_change_password_button;
	public static final int emailEditText = R.id.account_email_edit;
	public static final int emailLayout = R.id.account_email_layout;
	public static final int emailInput = R.id.account_email_input;
	public static final int passwordEditText = R.id.account_password_edit;
	public static final int passwordLayout = R.id.account_password_layout;
	public static final int passwordInput = R.id.account_password_input;
	public static final int nameEditText = R.id.account_name_edit;
	public static final int nameInput = R.id.account_name_input;
	public static final int nameLayout = R.id.account_name_layout;
	public static final int confirmPasswordEditText = R.id.account_confirm_password_edit;
	public static final int confirmPasswordLayout = R.id.account_confirm_password_layout;
	public static final int confirmPasswordInput = R.id.account_confirm_password_input;
	public static final int currentPasswordInput = R.id.account_current_password_input;
	public static final int currentPasswordLayout = R.id.account_current_password_layout;
	public static final int newPasswordInput = R.id.account_new_password_input;
	public static final int newPasswordLayout = R.id.account_new_password_layout;
	public static final int forgotPasswordButton = R.id.account_forgot_password_button;
	public static final int submitButton = R.id.account_submit_button;
	public static final int saveChangesButton = R.id.account_save_changes_button;
	public static final int deleteAccountButton = R.id.account_delete_account_button;
	public static final int deleteAccountInfo = R.id.account_delete_info;
	public static final int confirmDeleteButton = R.id.account_confirm_delete_button;
	// Reader screen
	public static final int tab_layout = R.id.tab_layout;
	public static final int content_frame = R.id.content_frame;
	public static final int pane_container = R.id.pane_container;
	public static final int barsContainer = R.id.bars_container;
}
