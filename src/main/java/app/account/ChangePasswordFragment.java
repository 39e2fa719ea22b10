/*
 * Shows a change-password form with current, new and confirm fields, plus a forgot-password
 * button. The change button reads all three fields and validates the new password locally. Only
 * then does it pass the current and new password to the sync database's renameItem. Success calls
 * the listener's onChangePasswordSuccess, and failure shows a translated error that also suggests
 * checking the connection. The forgot button sends a reset for the stored account email, not for
 * anything typed. The field references are set in onCreateView, and the click handlers need them.
 */
package app.account;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import app.access.LayoutIds;
import app.access.ViewIds;

import app.sync.ActionCallback;
import app.sync.SyncDatabase;

import util.StringUtils;

/** Fragment for changing an account password */

public class ChangePasswordFragment extends AccountBaseFragment {

	/** Creates a new instance of this fragment */
	public static ChangePasswordFragment newInstance() {
		return new ChangePasswordFragment();
	}

	/**
	 * Uses the email held in the sync settings, so it works even when the form is empty.
	 */
	private void sendResetEmail() {
		String userName = getUserName();
		sendPasswordReset(userName);
	}

	private void submitChangePassword() {
		String current = getText(currentPasswordInput);
		String password = getText(newPasswordInput);
		String confirm = getText(confirmPasswordInput);
		// When validation fails, the user has already seen a message and some fields were cleared,
		// so nothing is sent.
		if (isValidPasswordChange(password, confirm)) {
			SyncDatabase mgr = getAccountManager();
			// The manager is used without a null check here, so it must be available when the
			// button is pressed.
			mgr.renameItem(current, password, new ActionCallback() {

				@Override
				public void onResult(final String result, final String message) {
					logFailure("Change password failed: ", result, message);
					String error = translate("Account_Message_Change_Password_Error");
					error = error + " " + translate("Account_Message_Check_Internet");
					showMessage(translate("Account_Change_Password"), error);
				}

				@Override
				public void onComplete() {
					Log.i(TAG_ACCOUNT, "Change password success");
					// Requires the listener captured in onAttach to be present.
					getListener().onChangePasswordSuccess();
				}
			});
		}
	}

	/**
	 * The new password must be non-blank and at least 6 characters, and it must equal the
	 * confirmation. For example, "abcde" fails on length and clears both new and confirm, while
	 * "abcdef" with confirm "abcdeg" fails the match and clears only confirm. The current password
	 * is not checked here. The method returns true only from the final branch.
	 */
	private boolean isValidPasswordChange(final String password, final String confirm) {
		boolean valid = false;
		if (StringUtils.isBlank(password) || password.length() < 6) {
			showMessage(translate("Account_Change_Password"), translate("Account_Message_Enter_Valid_Password"));
			newPasswordInput.setText("");
		} else if (!password.equals(confirm)) {
			showMessage(translate("Account_Change_Password"), translate("Account_Message_Passwords_Not_Matching"));
		} else {
			return true;
		}
		// Reached by both failure branches, so the confirmation field is cleared on any rejection.
		confirmPasswordInput.setText("");
		return valid;
	}

	/**
	 * These fields are assigned in onCreateView and read by the submit path.
	 */
	private TextInputEditText currentPasswordInput;
	private TextInputEditText newPasswordInput;
	private TextInputEditText confirmPasswordInput;

	@Override
	public int getTabId() {
		return 33;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {

		// The view is inflated without attaching it to the container, because the fragment
		// framework adds the returned view itself.
		View view = inflater.inflate(LayoutIds.changePassword, container, false);

		currentPasswordInput = view.findViewById(ViewIds.currentPasswordInput);
		TextInputLayout currentPasswordLayout = view.findViewById(ViewIds.currentPasswordLayout);
		currentPasswordLayout.setHint(translate("Account_Current_Password"));
		styleInput(currentPasswordInput, currentPasswordLayout);

		newPasswordInput = view.findViewById(ViewIds.newPasswordInput);
		TextInputLayout newPasswordLayout = view.findViewById(ViewIds.newPasswordLayout);
		newPasswordLayout.setHint(translate("Account_New_Password"));

		styleInput(newPasswordInput, newPasswordLayout);
		confirmPasswordInput = view.findViewById(ViewIds.confirmPasswordInput);
		TextInputLayout confirmPasswordLayout = view.findViewById(ViewIds.confirmPasswordLayout);
		confirmPasswordLayout.setHint(translate("Account_Confirm_New_Password"));
		styleInput(confirmPasswordInput, confirmPasswordLayout);

		Button changePasswordButton = view.findViewById(ViewIds.changePasswordButton);
		changePasswordButton.setText(translate("Account_Change_Password"));
		changePasswordButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Routed through a static helper that calls the private submit method on this
				// instance.
				submitPasswordChange(ChangePasswordFragment.this);
			}
		});
		styleMajorButton(changePasswordButton);

		Button forgotPasswordButton = view.findViewById(ViewIds.forgotPasswordButton);
		forgotPasswordButton.setText(translate("Account_Forgot_Password"));
		forgotPasswordButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openForgotPassword(ChangePasswordFragment.this);
			}
		});
		// Login-flow buttons share this styling: the main action gets the major style and the
		// secondary link gets the minor style.
		styleMinorButton(forgotPasswordButton);
		return view;
	}

	static void submitPasswordChange(final ChangePasswordFragment obj) {
		obj.submitChangePassword();
	}

	static void openForgotPassword(final ChangePasswordFragment obj) {
		obj.sendResetEmail();
	}
}
