/*
 * Gives the account screens their shared helpers. These read the signed-in email from the sync
 * database's settings, read input text without null failures, do a simple email check, log
 * failures and start a password-reset request. They also color inputs, buttons and text from style
 * keys, with fixed fallback colors. onAttach captures the hosting Activity as an
 * AccountPageListener, and subclasses later reach it through getListener() to report results and
 * navigation.
 */
package app.account;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.util.Log;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.graphics.BlendModeColorFilterCompat;
import androidx.core.graphics.BlendModeCompat;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import app.media.FragmentIds;

import app.sync.ActionCallback;
import app.sync.SyncDatabase;
import app.sync.SyncSettings;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import util.StringUtils;

/**
 * Base class for account fragments with shared helper functions
 */

public abstract class AccountBaseFragment extends FragmentIds {

	/**
	 * Set only in onAttach and only when the context is an Activity, so getListener() returns null
	 * for any other host.
	 */
	private AccountPageListener accountListener;

	/** User name is just the email address */
	protected String getUserName() {
		// A missing manager or missing settings yields "" rather than null, so the result can go
		// straight to sendPasswordReset, which skips blank values.
		SyncDatabase mgr = getAccountManager();
		SyncSettings ss = mgr != null ? mgr.getSettings() : null;
		return ss != null ? ss.getEmail() : "";
	}

	protected SyncDatabase getAccountManager() {
		return getApp().getSyncDatabase();
	}

	public AccountPageListener getListener() {
		return accountListener;
	}

	/** Text of the input object, or an empty string */
	protected String getText(final TextInputEditText input) {
		// Either a null field or a null Editable gives "", so callers can trim or compare without
		// null checks.
		Editable editable =  input != null ? input.getText() : null;
		return editable != null ? editable.toString() : "";
	}

	protected boolean isValidEmail(final String email) {
		Pattern pattern = Pattern.compile("^.+@.+(\\.[^\\.]+)+$");
		Matcher matcher = pattern.matcher(email);
		return matcher.matches();
	}

	protected void logFailure(final String prefix, final String result, final String message) {
		// Only the result part is passed through StringUtils.sanitize; the prefix and message are
		// logged as given.
		Log.i(TAG_ACCOUNT, prefix  + message + " [" + StringUtils.sanitize(result) + "]");
	}

	protected void sendPasswordReset(final String email) {
		// A blank email or a missing manager ends the request silently, with no message to the
		// user.
		if (StringUtils.isNotBlank(email)) {
			SyncDatabase mgr = getAccountManager();
			if (mgr != null) {
				mgr.checkUser(email, new ActionCallback() {

					@Override
					public void onResult(final String result, final String message) {
						// This path only logs; the user sees nothing when the request fails.
						logFailure("Send Password Reset Email failed: ", result, message);
					}

					@Override
					public void onComplete() {
						Log.i(TAG_ACCOUNT, "Send Password Reset Email success: " + email);
						showMessage(translate("Account_Reset_Password"), translate("Account_Message_Reset_Password_Email_Sent"));
					}
				});
			}
		}
	}

	protected void styleInput(final TextInputEditText input, final TextInputLayout layout) {
		int textColor = getStyleIntOrDefault("ui.user-account.text", "color", Color.BLACK);
		int hintColor = getStyleIntOrDefault("ui.user-account.hint", "color", Color.GRAY);
		input.setTextColor(textColor);
		// The hint color also tints the field's background, for example its underline, not just
		// the floating hint.
		input.setBackgroundTintList(ColorStateList.valueOf(hintColor));
		layout.setDefaultHintTextColor(ColorStateList.valueOf(hintColor));
	}
	protected void styleMajorButton(final Button button) {
		int color = getStyleIntOrDefault("ui.user-account.button.major", "background-color", Color.WHITE);
		// The button must already have a background drawable, because the SRC_ATOP filter is set
		// on it directly.
		Drawable drawable = button.getBackground();
		BlendModeCompat mode = BlendModeCompat.SRC_ATOP;
		ColorFilter filter = BlendModeColorFilterCompat.createBlendModeColorFilterCompat(color, mode);
		drawable.setColorFilter(filter);
		button.setTextColor(getStyleIntOrDefault("ui.user-account.button.major", "color", Color.BLACK));
	}

	protected void styleMinorButton(final Button button) {
		button.setTextColor(getStyleIntOrDefault("ui.user-account.button.minor", "color", Color.BLACK));
	}
	protected void styleBody(final TextView body) {
		body.setTextColor(getStyleIntOrDefault("ui.user-account.text", "color", Color.BLACK));
	}

	protected void styleTitle(final TextView body) {
		body.setTextColor(getStyleIntOrDefault("ui.user-account.title", "color", Color.BLACK));
	}

	@Override
	public void onAttach(@NonNull Context context) {
		super.onAttach(context);
		// Only Activity contexts are cast; other contexts leave the listener as it was.
		if (context instanceof Activity) {
			try {
				accountListener = (AccountPageListener) context;
			} catch (final ClassCastException e) {
				// Rethrown with a message that names the host, so a missing implementation is
				// obvious at attach time.
				throw new ClassCastException(context + " must implement AccountPageListener");
			}
		}
	}

	/**
	 * Implemented by the host Activity; the account fragments call these methods to report
	 * outcomes and ask for navigation.
	 */
	public interface AccountPageListener {
		void onSignIn();
		void onSignUp();
		void onChangeProfile();
		void onBack();
		void onChangePassword();
		void onChangePasswordSuccess();
		void onChangeEmail();
		void onEditProfile();
		void onEmailChanged(final String email, final String name);
		void onLogout();
		void onProfileUpdated();
		void onDeleteAccount();
		void onAccountDeleted();
	}

	/**
	 * Log tag shared by every account fragment through this base class.
	 */
	static final String TAG_ACCOUNT = "Account";
}
