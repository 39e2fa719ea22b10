/*
 * Signs a user in from an e-mail and password form, and can also request a password reset for the
 * entered address. signIn reads both fields and validates them locally. It then passes the
 * credentials to storeItem on the database from getAccountManager. The callback turns each failure
 * reason into a translated message. On success it restores the app's annotations and leaves the
 * screen through the listener's onBack.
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

public class SignInFragment extends AccountBaseFragment
{
	private TextInputEditText emailInput;
	private TextInputEditText passwordInput;

	/** Calls {@link SignInFragment#sendPasswordReset()}. */
	static void onForgotPasswordClick( SignInFragment activity )
	{
		activity.sendPasswordReset();
	}

	/** Calls {@link SignInFragment#signIn()}. */
	static void onSignInClick( SignInFragment activity )
	{
		activity.signIn();
	}


	/** Returns {@code true} if email and password form are valid. */
	private boolean validateCredentials( String email, String password )
	{
		// Validate form
		if ( StringUtils.isNotEmpty( email ) == false || StringUtils.isNotEmpty( password ) == false )
		{
			showMessage( translate( "Account_Sign_In_Title" ), translate( "Account_Message_Enter_Email_And_Password" ) );
			return false;
		}

		return true;
	}

	public static SignInFragment newInstance()
	{
		return new SignInFragment();
	}


	private void sendPasswordReset()
	{
		// The e-mail field is passed as it stands, even if empty; no check is made here before the
		// base-class overload runs.
		String email = getText( emailInput );
		sendPasswordReset( email );
	}

	private void signIn()
	{
		String email = getText( emailInput );
		String password = getText( passwordInput );

		if ( validateCredentials( email, password ) )
		{
			// The keyboard is hidden only after validation passes, so it stays up after a failed
			// check.
			hideKeyboard( emailInput );
			hideKeyboard( passwordInput );
			// Checked for null, as in SignUpFragment; without a database there is nothing to do.
			final SyncDatabase b = getAccountManager();
			if ( b == null )
			{
				return;
			}

			// The result arrives in the callback: onResult with a reason on failure, onComplete on
			// success.
			b.storeItem( email, password,
				new ActionCallback()
				{
					@Override
					public void onResult( String reason, String m )
					{
						// Invalid e-mail, unknown user and wrong password all produce the same
						// message. Any other reason, including null, falls to the general error
						// with the connection hint.
						logFailure( "Sign In failed: ", reason, m );

						// Error: no user with this e-mail address
						if ( "ERROR_INVALID_EMAIL".equals( reason )
							|| "ERROR_USER_NOT_FOUND".equals( reason ) )
						{
							showMessage(
								translate( "Account_Sign_In_Title" ),
								translate( "Account_Message_Incorrect_Email_Password" ) );
						}
						// Wrong sign-in credentials
						else if ( "ERROR_WRONG_PASSWORD".equals( reason ) )
						{
							showMessage(
								translate( "Account_Sign_In_Title" ),
								translate( "Account_Message_Incorrect_Email_Password" ) );
						}
						// Show general error message.
						else
						{
							String s =
								translate( "Account_Message_Sign_In_Error" ) +
									" " +
									translate( "Account_Message_Check_Internet" );

							showMessage( translate( "Account_Sign_In_Title" ), s );
						}
					}

					@Override
					public void onComplete()
					{
						Log.i( "Account", "Sign In success: " + email );
						// Annotations are restored before onBack leaves this screen.
						getApp().getAnnotations().restore();
						getListener().onBack();
					}
				} );
		}
	}


	@Override
	public int getTabId()
	{
		return 32;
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
		// The input fields are stored for signIn and sendPasswordReset, which read them on click.
		View v = inflater.inflate( LayoutIds.signInFragment, container, false );

		// E-mail text field
		emailInput = v.findViewById( ViewIds.emailEditText );
		TextInputLayout emailLayout = v.findViewById( ViewIds.emailLayout );
		emailLayout.setHint( translate( "Account_Email_Address" ) );
		styleInput( emailInput, emailLayout );

		// Password text field
		passwordInput = v.findViewById( ViewIds.passwordEditText );
		TextInputLayout passwordLayout = v.findViewById( ViewIds.passwordLayout );
		passwordLayout.setHint( translate( "Account_Password" ) );
		styleInput( passwordInput, passwordLayout );

		// Sign in button
		Button yesButton = ( Button )v.findViewById( ViewIds.signInButton );
		yesButton.setText( translate( "Account_Sign_In_Button" ) );
		yesButton.setOnClickListener( new View.OnClickListener()
		{
			@Override
			public void onClick( View v )
			{
				onSignInClick( SignInFragment.this );
			}
		} );
		styleMajorButton( yesButton );

		Button forgotPasswordButton = ( Button )v.findViewById( ViewIds.forgotPasswordButton );
		forgotPasswordButton.setText( translate( "Account_Forgot_Password" ) );
		forgotPasswordButton.setOnClickListener( new View.OnClickListener()
		{
			@Override
			public void onClick( View v )
			{
				onForgotPasswordClick( SignInFragment.this );
			}
		} );
		styleMinorButton( forgotPasswordButton );

		return v;
	}
}
