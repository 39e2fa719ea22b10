package app.account;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import app.dialog.model.DialogAction;

import app.access.LayoutIds;
import app.access.ViewIds;

import app.dialog.DialogHost;
import app.dialog.MessageDialog;
import app.dialog.DialogListeners;
import app.dialog.DialogListener;
import app.sync.SyncDatabase;
import app.sync.SyncSettings;

public class AccountHomeFragment extends AccountBaseFragment
{
	private ViewSwitcher switcher;
	private View signedOutView;
	private View signedInView;
	private TextView userNameText;
	private TextView userEmailText;

	/** Calls {@link AccountHomeFragment#navigateToChangePassword()}. */
	static void onChangePasswordClick( AccountHomeFragment activity )
	{
		activity.navigateToChangePassword();
	}

	/** Calls {@link AccountHomeFragment#navigateToChangeProfile()}. */
	static void onChangeProfileClick( AccountHomeFragment activity )
	{
		activity.navigateToChangeProfile();
	}

	/** Calls {@link AccountHomeFragment#navigateToSignIn()}. */
	static void onSignInClick( AccountHomeFragment activity )
	{
		activity.navigateToSignIn();
	}


	/** Calls {@link AccountHomeFragment#confirmSignOut()}. */
	static void onSignOutClick( AccountHomeFragment activity )
	{
		activity.confirmSignOut();
	}


	/** Calls {@link AccountHomeFragment#navigateToSignUp()}. */
	static void onSignUpClick( AccountHomeFragment activity )
	{
		activity.navigateToSignUp();
	}


	/** Calls {@link AccountHomeFragment#updateView}. */
	static void signOut( AccountHomeFragment activity )
	{
		activity.updateView();
	}

	private void navigateToChangePassword()
	{
		getNavigator().showChangePassword();
	}

	private void navigateToChangeProfile()
	{
		getNavigator().showChangeProfile();
	}

	public static AccountHomeFragment newInstance()
	{
		return new AccountHomeFragment();
	}

	private void navigateToSignIn()
	{
		getNavigator().showSignIn();
	}


	private void confirmSignOut()
	{
		String title = localize( "Account_Sign_Out_Button" );
		String message = localize( "Account_Sign_Out_Button_Confirmation" );
		MessageDialog dialog = new MessageDialog( title, message );
		dialog.getActions().add( DialogAction.SIGN_OUT );
		dialog.getActions().add( DialogAction.CANCEL );

		dialog.setListener( new DialogListener()
		{
			@Override
			public void onOptionChanged( DialogHost dialog, int buttonIndex, boolean isChecked )
			{
				DialogListeners.onOptionChanged( this, dialog, buttonIndex, isChecked );
			}

			@Override
			public void onAction( DialogHost dialog, DialogAction action )
			{
				if ( action == DialogAction.SIGN_OUT )
				{
					SyncDatabase db = getSyncDatabase();

					// Closing the database is what marks the user signed out for updateView, which
					// treats a null or disabled database as signed out.
					if ( db != null )
					{
						db.close();
					}

					// Only refreshes the switcher; the sign-out itself happened in db.close()
					// above.
					signOut( AccountHomeFragment.this );
				}
			}
		} );

		showDialog( dialog );
	}

	private void navigateToSignUp()
	{
		getNavigator().showSignUp();
	}

	private void updateView()
	{
		// The switcher holds two children, signed out first and signed in second, so showPrevious
		// and showNext toggle between them.
		View activeScreen = switcher.getCurrentView();
		SyncDatabase db = getSyncDatabase();

		// User not logged in
		if ( db == null || db.isEnabled() == false )
		{
			// Comparing the current child first keeps repeated calls from flipping the switcher
			// back to the wrong view.
			if ( activeScreen != signedOutView )
			{
				switcher.showPrevious();
			}
		}
		else
		{
			if ( activeScreen != signedInView )
			{
				switcher.showNext();
			}

			// If settings are null the switcher still shows the signed-in view but the name and
			// e-mail keep their previous text.
			SyncSettings settings = db.getSettings();

			if ( settings != null )
			{
				// User's display name
				userNameText.setText( settings.getDisplayName() );

				// User's e-mail address
				userEmailText.setText( settings.getEmail() );
			}
		}
	}


	@Override
	public int getScreenId()
	{
		return 30;
	}


	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
	}

	@Override
	public View onCreateView(
		LayoutInflater inflater,
		ViewGroup container,
		Bundle savedInstanceState )
	{
		View v = inflater.inflate( LayoutIds.accountFragment, container, false );

		switcher = v.findViewById( ViewIds.accountSwitcher );
		signedOutView = v.findViewById( ViewIds.signedOutView );
		signedInView = v.findViewById( ViewIds.signedInView );

		String txt;

		TextView loginText = ( TextView )v.findViewById( ViewIds.loginHeadingText );
		txt = localize( "Account_Login_Page_Heading" );
		loginText.setText( txt );
		styleHeadingText( loginText );

		TextView loginInfoText = ( TextView )v.findViewById( ViewIds.loginInfoText );
		txt = localize( "Account_Login_Page_Info" );
		loginInfoText.setText( txt );
		styleBodyText( loginInfoText );

		Button signInButton = ( Button )v.findViewById( ViewIds.signInButton );
		signInButton.setText( localize( "Account_Sign_In_Button" ) );
		signInButton.setOnClickListener( new View.OnClickListener()
		{
			@Override
			public void onClick( View view )
			{
				onSignInClick( AccountHomeFragment.this );
			}
		} );
		stylePrimaryButton( signInButton );

		Button signUpButton = ( Button )v.findViewById( ViewIds.signUpButton );
		signUpButton.setText( localize( "Account_Sign_Up_Button" ) );
		signUpButton.setOnClickListener( new View.OnClickListener()
		{
			@Override
			public void onClick( View view )
			{
				onSignUpClick( AccountHomeFragment.this );
			}
		} );
		stylePrimaryButton( signUpButton );

		userNameText = ( TextView )v.findViewById( ViewIds.userNameText );
		styleHeadingText( userNameText );

		userEmailText = ( TextView )v.findViewById( ViewIds.userEmailText );
		styleBodyText( userEmailText );

		TextView accountDetailsText = ( TextView )v.findViewById( ViewIds.loggedInInfoText );
		txt = localize( "Account_Logged_In_Page_Info" );
		accountDetailsText.setText( txt );
		styleBodyText( accountDetailsText );

		Button signOutButton = ( Button )v.findViewById( ViewIds.signOutButton );
		signOutButton.setText( localize( "Account_Sign_Out_Button" ) );
		signOutButton.setOnClickListener( new View.OnClickListener()
		{
			@Override
			public void onClick( View view )
			{
				onSignOutClick( AccountHomeFragment.this );
			}
		} );
		stylePrimaryButton( signOutButton );

		Button changeProfileButton = ( Button )v.findViewById( ViewIds.changeProfileButton );
		changeProfileButton.setText( localize( "Account_Change_Profile" ) );
		changeProfileButton.setOnClickListener( new View.OnClickListener()
		{
			@Override
			public void onClick( View view )
			{
				onChangeProfileClick( AccountHomeFragment.this );
			}
		} );
		styleSecondaryButton( changeProfileButton );

		Button changePasswordButton = ( Button )v.findViewById( ViewIds.changePasswordButton );
		changePasswordButton.setText( localize( "Account_Change_Password" ) );
		changePasswordButton.setOnClickListener( new View.OnClickListener()
		{
			@Override
			public void onClick( View view )
			{
				onChangePasswordClick( AccountHomeFragment.this );
			}
		} );
		styleSecondaryButton( changePasswordButton );


		// Runs after every view field is bound, because updateView reads switcher and the two text
		// views.
		updateView();


		return v;
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// Refreshes on return from sign-in, sign-up or profile screens so the shown state matches
		// the database.
		updateView();
	}
}
