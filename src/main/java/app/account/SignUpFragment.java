/*
 * Creates an account from a name, e-mail address, password and confirmation. signUp reads the four
 * fields and runs validateSignUpForm, which stops at the first problem. It then calls saveItem on
 * the database from getAccountManager. Only after that completes is the name set through
 * requestReset in updateDisplayName. Only when both steps succeed does the listener's onBack leave
 * the screen. A failure in either step shows a translated message and keeps the form.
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

public class SignUpFragment extends AccountBaseFragment
{

	/**
	 * Read by signUp; validateSignUpForm also clears the two password fields.
	 */
	private TextInputEditText nameInput;
	private TextInputEditText emailInput;
	private TextInputEditText passwordInput;
	private TextInputEditText confirmPasswordInput;

	/** Calls {@link SignUpFragment#signUp()}. */
	static void onSignUpClick( SignUpFragment activity )
	{
		activity.signUp();
	}

	/** Calls {@link SignUpFragment#updateDisplayName(String, String)}. */
	static void onSignUpComplete( SignUpFragment activity, String email, String name )
	{
		activity.updateDisplayName( email, name );
	}


	private boolean validateSignUpForm(
		String name,
		String email,
		String password,
		String password2 )
	{
		// valid gates each later check, so the checks run in the order name, e-mail, password
		// length, password match, and only the first failure shows a message.
		boolean valid = true;

		// Check that a name was entered
		if ( StringUtils.isEmpty( name ) )
		{
			showMessage( translate( "Account_Sign_Up_Title" ), translate( "Account_Message_Enter_Name" ) );
			valid = false;
		}

		// Check e-mail address is valid format
		if ( valid )
			if ( isValidEmail( email ) == false )
			{
				showMessage( translate( "Account_Sign_Up_Title" ), translate( "Account_Message_Enter_Valid_Email" ) );
				valid = false;
			}

		// Check that password is at least 6 characters.
		if ( valid )
			if ( StringUtils.isEmpty( password ) || password.length() < 6 )
			{
				// Example: password "abc" has length 3, which is below 6, so both password fields
				// are cleared. "secret1" with confirmation "secret2" passes the length check,
				// fails the match check, and only the confirmation field is cleared.
				showMessage( translate( "Account_Sign_Up_Title" ), translate( "Account_Message_Enter_Valid_Password" ) );
				passwordInput.setText( "" );
				confirmPasswordInput.setText( "" );
				valid = false;
			}
			// Check that passwords match
			else if ( password.equals( password2 ) == false )
			{
				// This else belongs to the inner length check, so the match is tested only when
				// every earlier check passed and the password has at least 6 characters.
				showMessage( translate( "Account_Sign_Up_Title" ), translate( "Account_Message_Passwords_Not_Matching" ) );
				confirmPasswordInput.setText( "" );
				valid = false;
			}

		return valid;
	}

	public static SignUpFragment newInstance()
	{
		return new SignUpFragment();
	}


	private void signUp()
	{
		String email = getText( emailInput );
		String password = getText( passwordInput );
		String password2 = getText( confirmPasswordInput );
		final String name = getText( nameInput );

		if ( validateSignUpForm( name, email, password, password2 ) )
		{
			// With no database, nothing is sent and no message is shown.
			final SyncDatabase b = getAccountManager();

			if ( b != null )
			{
				// First step: saveItem creates the account from the e-mail and password. The name
				// is set only from onComplete.
				b.saveItem( email, password,
					new ActionCallback()
					{
						@Override
						public void onResult( String reason, String message )
						{
							logFailure( "Sign Up failed: ", reason, message );

							// Each branch shows exactly one message. Only
							// ERROR_OPERATION_NOT_ALLOWED appends the returned message, quoted
							// after a blank line.
							String s = null;

							// An account with this e-mail address already exists
							if ( "ERROR_EMAIL_ALREADY_IN_USE".equals( reason ) )
							{
								s = translate( "Account_Sign_Up_Title" );
								showMessage( s, translate( "Account_Message_Email_Already_In_Use" ) );
							}
							// If the user tries to create an account with a weak password.
							else if ( "ERROR_WEAK_PASSWORD".equals( reason ) )
							{
								s = translate( "Account_Sign_Up_Title" );
								showMessage( s, translate( "Account_Message_Enter_Valid_Password" ) );
							}
							// User enters invalid e-mail
							else if ( "ERROR_INVALID_EMAIL".equals( reason ) )
							{
								s = translate( "Account_Sign_Up_Title" );
								showMessage( s, translate( "Account_Message_Enter_Valid_Email" ) );
							}
							// Sign up not allowed - show the error message returned
							else if ( "ERROR_OPERATION_NOT_ALLOWED".equals( reason ) )
							{
								s =
									translate( "Account_Message_Sign_Up_Error" ) +
										" " +
										translate( "Account_Message_Database_Error" ) +
										"\n\n\"" +
										message +
										"\"";

								showMessage( translate( "Account_Sign_Up_Title" ), s );
							}
							// Other errors - show general error message.
							else
							{
								s =
									translate( "Account_Message_Sign_Up_Error" ) +
										" " +
										translate( "Account_Message_Check_Internet" );

								showMessage( translate( "Account_Sign_Up_Title" ), s );
							}
						}

						@Override
						public void onComplete()
						{
							// email and name are the values captured in signUp, the same ones that
							// passed validation.
							onSignUpComplete( SignUpFragment.this, email, name );
						}
					} );
			}
		}
	}

	private void updateDisplayName( final String email, final String name )
	{
		// The database is fetched again rather than reused. If it is null by now, the name is not
		// set and no message or navigation follows.
		final SyncDatabase b = getAccountManager();

		if ( b != null )
		{
			// Update user display name
			b.requestReset( name, new ActionCallback()
			{
				@Override
				public void onResult( String reason, String message )
				{
					// This failure comes after saveItem has already completed. It shows the
					// sign-up error without the connection hint.
					logFailure( "Sign Up failed: ", reason, message );

					// General error message.
					showMessage( translate( "Account_Sign_Up_Title" ), translate( "Account_Message_Sign_Up_Error" ) );
				}

				@Override
				public void onComplete()
				{
					Log.i( "Account", "Sign Up success: " + email );


					// This is the only path that leaves the screen; a failure in either step keeps
					// the form filled, apart from any password fields the validation cleared.
					getListener().onBack();


				}
			} );
		}
	}

	@Override
	public int getTabId()
	{
		return 31;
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
		// The four inputs are stored for signUp and validateSignUpForm.
		View v = inflater.inflate( LayoutIds.signUpFragment, container, false );

		// Name text field
		nameInput = ( TextInputEditText )v.findViewById( ViewIds.nameEditText );
		TextInputLayout nameLayout = v.findViewById( ViewIds.nameLayout );
		nameLayout.setHint( translate( "Account_Full_Name" ) );
		styleInput( nameInput, nameLayout );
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
		confirmPasswordInput = v.findViewById( ViewIds.confirmPasswordEditText );
		TextInputLayout confirmPasswordLayout = v.findViewById( ViewIds.confirmPasswordLayout );
		confirmPasswordLayout.setHint( translate( "Account_Confirm_Password" ) );
		styleInput( confirmPasswordInput, confirmPasswordLayout );

		// Sign Up button
		Button yesButton = ( Button )v.findViewById( ViewIds.signUpButton );
		yesButton.setText( translate( "Account_Sign_Up_Button" ) );
		yesButton.setOnClickListener( new View.OnClickListener()
		{
			@Override
			public void onClick( View v )
			{
				onSignUpClick( SignUpFragment.this );
			}
		} );
		styleMajorButton( yesButton );

		return v;
	}
}
