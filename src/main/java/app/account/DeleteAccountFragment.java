/*
 * Asks for the account password and, on confirm, passes it with the path "/authenticated-users" to
 * the sync database's removeItem. The keyboard is hidden first. A blank password shows a prompt
 * instead of making any request. Success shows a dialog whose action calls the listener's
 * onAccountDeleted, and failure shows a translated error. The forgot-password button requests a
 * reset for the stored account email through the base class.
 */
package app.account;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import app.access.LayoutIds;
import app.access.ViewIds;

import app.sync.ActionCallback;
import app.sync.SyncDatabase;

import util.StringUtils;

/** Fragment for deleting an account */

public class DeleteAccountFragment extends AccountBaseFragment {


	/** Creates a new instance of this fragment */
	public static DeleteAccountFragment newInstance() {
		// The fragment gets an empty Bundle as its arguments; nothing is read from it in this
		// class.
		Bundle args = new Bundle();
		DeleteAccountFragment fragment = new DeleteAccountFragment();
		fragment.setArguments(args);
		return fragment;
	}

	private void sendResetEmail() {
		String userName = getUserName();
		sendPasswordReset(userName);
	}

	/**
	 * Goes straight to deletion; no separate confirmation prompt is shown before the request.
	 */
	private void confirmDelete() {
		deleteAccount();
	}

	private void deleteAccount() {

		String password = getText(passwordInput);
		// The keyboard is hidden before the blank check, so it closes even when the deletion is
		// refused.
		hideKeyboard(passwordInput);

		if (StringUtils.isBlank(password)) {
			String message = translate("Account_Message_Delete_Account_Need_Password");
			showMessage(translate("Account_Delete_Account_Title"), message);
		} else {
			SyncDatabase mgr = getAccountManager();

			// The manager is used without a null check, so it must be available when the delete
			// button is pressed.
			mgr.removeItem(password, "/authenticated-users", new ActionCallback() {

				@Override
				public void onResult(final String result, final String message) {
					// Only the message is logged here, unlike logFailure, which also logs the
					// sanitized result.
					Log.i(TAG_ACCOUNT, "Delete user failed: " + message);
					String error = translate("Account_Message_Delete_Account_Error");
					showMessage(translate("Account_Delete_Account_Title"), error);
				}

				@Override
				public void onComplete() {
					Log.i(TAG_ACCOUNT, "Delete user success");
					// Fully qualified because app.sync.ActionCallback is imported under the same
					// simple name.
					app.pages.ActionCallback callback = new app.pages.ActionCallback() {
						@Override
						public void onAction() {
							// The listener hears about the deletion only when the user acts on the
							// success dialog, not when the request completes.
							getListener().onAccountDeleted();
						}
					};
					showDialog(translate("Account_Delete_Account_Title"),
							translate("Account_Message_Delete_Account_Success"),
							callback, false);
				}
			});
		}
	}

	/**
	 * Assigned in onCreateView and read by deleteAccount.
	 */
	private TextInputEditText passwordInput;

	@Override
	public int getTabId() {
		return 36;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {

		View view = inflater.inflate(LayoutIds.deleteAccount, container, false);

		TextView deleteAccountInfo = view.findViewById(ViewIds.deleteAccountInfo);
		deleteAccountInfo.setText(translate("Account_Delete_Account_Info"));
		styleBody(deleteAccountInfo);

		// The password field is kept as a field because deleteAccount reads it and hides the
		// keyboard from it.
		passwordInput = view.findViewById(ViewIds.passwordInput);
		TextInputLayout passwordLayout = view.findViewById(ViewIds.passwordLayout);
		passwordLayout.setHint(translate("Account_Password"));
		styleInput(passwordInput, passwordLayout);

		Button confirmDeleteButton = view.findViewById(ViewIds.confirmDeleteButton);
		confirmDeleteButton.setText(translate("Account_Delete_Account_Button"));
		confirmDeleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onDeleteClicked(DeleteAccountFragment.this);
			}
		});
		styleMajorButton(confirmDeleteButton);

		Button forgotPasswordButton = view.findViewById(ViewIds.forgotPasswordButton);
		forgotPasswordButton.setText(translate("Account_Forgot_Password"));
		forgotPasswordButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onForgotPasswordClicked(DeleteAccountFragment.this);
			}
		});
		styleMinorButton(forgotPasswordButton);
		return view;
	}


	static void onForgotPasswordClicked(final DeleteAccountFragment obj) {
		obj.sendResetEmail();
	}

	static void onDeleteClicked(final DeleteAccountFragment obj) {
		obj.confirmDelete();
	}
}
