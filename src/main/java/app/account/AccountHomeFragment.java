/*
 * Shows one of two screens: a signed-out screen with sign-in and sign-up buttons, or a signed-in
 * screen with the user's name, e-mail address, sign-out, change-profile and change-password
 * buttons. The screen is chosen by whether getAccountManager returns a database whose isEnabled is
 * true. onCreateView stores the views in fields and wires each button to a static helper, which
 * forwards to a private method; the navigation methods hand the request to getListener. updateView
 * picks the screen at the end of onCreateView and again in onResume. Sign-out goes through a
 * confirmation dialog that closes the database and then refreshes the view.
 */
package app.account;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import app.model.DialogAction;

import app.access.LayoutIds;
import app.access.ViewIds;

import app.media.AlertDialog;
import app.media.DialogHost;
import app.media.DialogListener;
import app.sync.SyncDatabase;
import app.sync.SyncSettings;

public class AccountHomeFragment extends AccountBaseFragment
{
	/**
	 * Set in onCreateView; updateView reads the switcher and both screen views, so they must be
	 * assigned before it first runs.
	 */
	private ViewSwitcher switcher;
	private View signedOutView;
	private View signedInView;
	/**
	 * Given text only by updateView, and only when the database has settings; otherwise the labels
	 * keep their earlier text.
	 */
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
		// Only refreshes the view; the database is closed in the dialog listener before this is
		// called.
		activity.updateView();
	}

	/**
	 * Each navigation method passes the request to the listener from the base class and changes no
	 * state in this fragment.
	 */
	private void navigateToChangePassword()
	{
		getListener().onChangePassword();
	}

	private void navigateToChangeProfile()
	{
		getListener().onChangeProfile();
	}

	public static AccountHomeFragment newInstance()
	{
		return new AccountHomeFragment();
	}

	private void navigateToSignIn()
	{
		getListener().onSignIn();
	}


	private void confirmSignOut()
	{
		// The same key supplies both the dialog title and the sign-out button text in
		// onCreateView.
		String title = translate( "Account_Sign_Out_Button" );
		String message = translate( "Account_Sign_Out_Button_Confirmation" );
		AlertDialog dialog = new AlertDialog( title, message );
		dialog.getButtons().add( DialogAction.SIGN_OUT );
		dialog.getButtons().add( DialogAction.CANCEL );

		dialog.setListener( new DialogListener()
		{
			@Override
			public void onAction( DialogHost dialog, DialogAction action )
			{
				// Only SIGN_OUT acts; CANCEL or any other action leaves the database open and the
				// screen unchanged.
				if ( action == DialogAction.SIGN_OUT )
				{
					SyncDatabase db = getAccountManager();

					// The database may be absent; the view is refreshed either way.
					if ( db != null )
					{
						db.close();
					}

					signOut( AccountHomeFragment.this );
				}
			}
		} );

		// Nothing in this method waits for the answer, so sign-out happens only inside the
		// listener, after a button is chosen.
		showTaskProgress( dialog );
	}

	private void navigateToSignUp()
	{
		getListener().onSignUp();
	}

	private void updateView()
	{
		// The current child is checked first because showNext and showPrevious each step one child
		// and wrap around. With the switcher's two children, calling either one while the wanted
		// screen is already shown would flip to the other screen.
		View activeScreen = switcher.getCurrentView();
		// A null database and one whose isEnabled returns false are both treated as signed out.
		SyncDatabase db = getAccountManager();

		// User not logged in
		if ( db == null || db.isEnabled() == false )
		{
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

			// With null settings the screen still switches, but the name and e-mail labels are not
			// updated.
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
	public int getTabId()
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
		// attachToRoot is false because the fragment's container attaches the returned view
		// itself.
		View v = inflater.inflate( LayoutIds.accountFragment, container, false );

		// These three must be stored before updateView runs at the end of this method.
		switcher = v.findViewById( ViewIds.accountSwitcher );
		signedOutView = v.findViewById( ViewIds.signedOutView );
		signedInView = v.findViewById( ViewIds.signedInView );

		String txt;

		TextView loginText = ( TextView )v.findViewById( ViewIds.loginHeadingText );
		txt = translate( "Account_Login_Page_Heading" );
		loginText.setText( txt );
		styleTitle( loginText );

		TextView loginInfoText = ( TextView )v.findViewById( ViewIds.loginInfoText );
		txt = translate( "Account_Login_Page_Info" );
		loginInfoText.setText( txt );
		styleBody( loginInfoText );

		// Each button's listener calls the matching static helper with this fragment, and the
		// helper forwards to the private method.
		Button signInButton = ( Button )v.findViewById( ViewIds.signInButton );
		signInButton.setText( translate( "Account_Sign_In_Button" ) );
		signInButton.setOnClickListener( new View.OnClickListener()
		{
			@Override
			public void onClick( View view )
			{
				onSignInClick( AccountHomeFragment.this );
			}
		} );
		styleMajorButton( signInButton );

		Button signUpButton = ( Button )v.findViewById( ViewIds.signUpButton );
		signUpButton.setText( translate( "Account_Sign_Up_Button" ) );
		signUpButton.setOnClickListener( new View.OnClickListener()
		{
			@Override
			public void onClick( View view )
			{
				onSignUpClick( AccountHomeFragment.this );
			}
		} );
		styleMajorButton( signUpButton );

		// These labels get styling here but no text; updateView fills them.
		userNameText = ( TextView )v.findViewById( ViewIds.userNameText );
		styleTitle( userNameText );

		userEmailText = ( TextView )v.findViewById( ViewIds.userEmailText );
		styleBody( userEmailText );

		TextView accountDetailsText = ( TextView )v.findViewById( ViewIds.loggedInInfoText );
		txt = translate( "Account_Logged_In_Page_Info" );
		accountDetailsText.setText( txt );
		styleBody( accountDetailsText );

		Button signOutButton = ( Button )v.findViewById( ViewIds.signOutButton );
		signOutButton.setText( translate( "Account_Sign_Out_Button" ) );
		signOutButton.setOnClickListener( new View.OnClickListener()
		{
			@Override
			public void onClick( View view )
			{
				onSignOutClick( AccountHomeFragment.this );
			}
		} );
		styleMajorButton( signOutButton );

		Button changeProfileButton = ( Button )v.findViewById( ViewIds.changeProfileButton );
		changeProfileButton.setText( translate( "Account_Change_Profile" ) );
		changeProfileButton.setOnClickListener( new View.OnClickListener()
		{
			@Override
			public void onClick( View view )
			{
				onChangeProfileClick( AccountHomeFragment.this );
			}
		} );
		styleMinorButton( changeProfileButton );

		Button changePasswordButton = ( Button )v.findViewById( ViewIds.changePasswordButton );
		changePasswordButton.setText( translate( "Account_Change_Password" ) );
		changePasswordButton.setOnClickListener( new View.OnClickListener()
		{
			@Override
			public void onClick( View view )
			{
				onChangePasswordClick( AccountHomeFragment.this );
			}
		} );
		styleMinorButton( changePasswordButton );


		// Run now so that the new view starts on the screen that matches the account state.
		updateView();


		return v;
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// Run on every resume, so changes to the database state made while this fragment was not
		// resumed are reflected.
		updateView();
	}
}
