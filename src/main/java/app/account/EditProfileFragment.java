/*
 * Loads the display name and email from the sync settings into two fields and saves edits to them.
 * On save, the trimmed values are validated. If the email is unchanged, ignoring case, a changed
 * name is sent through the sync database's requestReset, and an unchanged name just reports
 * onProfileUpdated. A changed email is not sent from here. Instead the listener's onEmailChanged
 * receives the new email, plus the new name or null. The delete button only asks the listener to
 * open account deletion.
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
import app.sync.SyncSettings;

import util.StringUtils;

/** Fragment for changing account settings */

public class EditProfileFragment extends AccountBaseFragment {

	/** Creates a new instance of this fragment */
	public static EditProfileFragment newInstance() {
		return new EditProfileFragment();
	}

	/**
	 * The name is checked first, and the email only when the name passes, so at most one message
	 * is shown per save.
	 */
	private boolean isValidProfile(final String name, final String email) {
		boolean valid = true;
		if (StringUtils.isBlank(name)) {
			showMessage(translate("Account_Change_Profile"), translate("Account_Message_Enter_Name"));
			valid = false;
		}

		if (valid && !isValidEmail(email)) {
			showMessage(translate("Account_Change_Profile"), translate("Account_Message_Enter_Valid_Email"));
			valid = false;
		}
		return valid;
	}

	/**
	 * Set by loadProfile. They stay null when the manager is disabled or has no settings, and then
	 * every save takes the email-changed path.
	 */
	private String originalName;
	private String originalEmail;

	private void openDeleteAccount() {
		getListener().onDeleteAccount();
	}

	private void submitProfile() {

		String name = getText(nameInput).trim();
		String email = getText(emailInput).trim();

		if (isValidProfile(name, email)) {
			SyncDatabase mgr = getAccountManager();

			// Built before the branch but used only when a changed name is sent with the email
			// unchanged.
			ActionCallback callback = new ActionCallback() {

				@Override
				public void onResult(final String result, final String message) {
					logFailure("Change profile user name failed: ", result, message);
					String error = translate("Account_Message_Change_Profile_Error");
					error = error + " " + translate("Account_Message_Check_Internet");
					showMessage(translate("Account_Change_Profile"), error);
				}

				@Override
				public void onComplete() {
					Log.i(TAG_ACCOUNT, "Change profile user name success");
					getListener().onProfileUpdated();
				}
			};

			if (email.equalsIgnoreCase(originalEmail)) {

				// The keyboard is hidden only on this branch; the email-changed path leaves it to
				// the listener.
				hideKeyboard(nameInput);
				hideKeyboard(emailInput);

				if (!name.equals(originalName)) {
					mgr.requestReset(name, callback);
				} else {
					getListener().onProfileUpdated();
				}
			} else {

				// Null tells the listener the name did not change. For example, original "Ann" and
				// typed "Ann" give null, while typed "Anne" passes "Anne".
				String setName = name.equals(originalName) ? null : name;
				getListener().onEmailChanged(email, setName);
			}
		}
	}

	private TextInputEditText nameInput;
	private TextInputEditText emailInput;

	/**
	 * The fields are filled only when the manager exists, is enabled and has settings; otherwise
	 * they keep their inflated contents.
	 */
	private void loadProfile() {
		SyncDatabase mgr = getAccountManager();
		if (mgr != null && mgr.isEnabled()) {
			SyncSettings ss = mgr.getSettings();
			if (ss != null) {
				originalName = ss.getDisplayName();
				originalEmail = ss.getEmail();

				nameInput.setText(originalName);
				emailInput.setText(originalEmail);
			}
		}
	}

	@Override
	public int getTabId() {
		return 34;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {

		View view = inflater.inflate(LayoutIds.editProfile, container, false);

		nameInput = view.findViewById(ViewIds.nameInput);
		TextInputLayout nameLayout = view.findViewById(ViewIds.nameLayout);
		nameLayout.setHint(translate("Account_Full_Name"));
		styleInput(nameInput, nameLayout);

		emailInput = view.findViewById(ViewIds.emailInput);
		TextInputLayout emailLayout = view.findViewById(ViewIds.emailLayout);
		emailLayout.setHint(translate("Account_Email_Address"));
		styleInput(emailInput, emailLayout);

		Button saveChangesButton = view.findViewById(ViewIds.saveChangesButton);
		saveChangesButton.setText(translate("Account_Save_Changes_Button"));
		saveChangesButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onSaveClicked(EditProfileFragment.this);
			}
		});
		styleMajorButton(saveChangesButton);

		Button deleteAccountButton = view.findViewById(ViewIds.deleteAccountButton);
		deleteAccountButton.setText(translate("Account_Delete_Account_Button"));
		deleteAccountButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onDeleteClicked(EditProfileFragment.this);
			}
		});
		styleMinorButton(deleteAccountButton);
		// Runs last because it writes into the fields found above.
		loadProfile();
		return view;
	}

	static void onSaveClicked(final EditProfileFragment obj) {
		obj.submitProfile();
	}

	static void onDeleteClicked(final EditProfileFragment obj) {
		obj.openDeleteAccount();
	}
}
