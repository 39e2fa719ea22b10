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

/** Change user's email address or nickname. */
public class ChangeProfileFragment extends AccountBaseFragment
{
	private TextInputEditText emailInput;

	/** Calls {@link ChangeProfileFragment#sendPasswordReset()}. */
	static void onForgotPasswordClick( ChangeProfileFragment activity )
	{
		activity.sendPasswordReset();
	}

	/** Calls {@link ChangeProfileFragment#submitChanges()}. */
	static void onSubmitClick( ChangeProfileFragment activity )
	{
		activity.submitChanges();
	}


	/** Calls {@link #updateDisplayName(SyncDatabase, String)}. */
	static void applyDisplayName( ChangeProfileFragment activity, SyncDatabase b, String name )
	{
		activity.updateDisplayName( b, name );
	}

	private void updateEmail()
	{
		// Both values are present only when the fragment was created with task 1; for any other
		// task they are null and no change is requested.
		String newEmail = getArguments().getString( "email", null );
		String name = getArguments().getString( "name", null );
		// The field bound to emailInput is the password field of the layout; the password
		// confirms the change of address.
		String password = getText( emailInput );
		hideKeyboard( emailInput );
		final SyncDatabase b = getAccountManager();
		ActionCallback c = new ActionCallback()
		{
			@Override
			public void onResult( String reason, String message )
			{
				Log.i(
					"Account",
					"Change profile email address failed: " + message );

				// A user account with this e-mail address already exists.
				if ( "ERROR_EMAIL_ALREADY_IN_USE".equals( reason ) )
					showMessage(
						translate( "Account_Change_Profile" ),
						translate( "Account_Message_Email_Already_In_Use" ) );
				// Enter a valid e-mail address
				else if ( "ERROR_INVALID_EMAIL".equals( reason ) )
					showMessage( translate( "Account_Change_Profile" ), translate( "Account_Message_Enter_Valid_Email" ) );
				// Show general error message.
				else
				{
					// Any reason other than the two known codes falls back to a generic error plus
					// a hint to check the connection.
					String s =
						translate( "Account_Message_Change_Profile_Error" ) +
						" " +
						translate( "Account_Message_Check_Internet" );

					showMessage( translate( "Account_Change_Profile" ), s );
				}
			}

			@Override
			public void onComplete()
			{
				Log.i( "Account", "Change profile email address success" );

				// The name is updated only after the e-mail change succeeded, so a failed e-mail
				// change never touches the name.
				if ( name != null )
				{
					applyDisplayName( ChangeProfileFragment.this, b, name );
				}
				else
					getListener().onProfileUpdated();
			}
		};
		// Without a stored new address or a database nothing is sent and no callback ever fires,
		// so the screen stays as it is.
		if ( newEmail != null && b != null )
			b.changeEmail( password, newEmail, c );
	}

	/**
	 * Creates the fragment for the given task.
	 *
	 * @param changeType Task of the screen; for 1 the e-mail address and
	 * 		name are stored in the arguments.
	 * @param email E-mail address stored for task 1.
	 * @param name If not null, the user name is also updated after the
	 * 		e-mail address has been changed.
	 */
	public static ChangeProfileFragment newInstance( int changeType, String email, String name )
	{
		ChangeProfileFragment f = new ChangeProfileFragment();
		Bundle args = new Bundle();
		args.putInt( "task", changeType );
		// Only task 1 stores e-mail and name; other tasks get just the task number, which
		// submitChanges ignores.
		if ( changeType == 1 )
		{
			args.putString( "email", email );
			args.putString( "name", name );
		}
		f.setArguments( args );
		return f;
	}

	private void sendPasswordReset()
	{
		// Uses the current address, not the text typed on this screen.
		sendPasswordReset( getUserName() );
	}

	private void submitChanges()
	{
		// getInt returns 0 when "task" is missing, which matches no task, so the submit button
		// does nothing.
		int changeType = getArguments().getInt( "task" );

		if ( changeType == 1 )
			updateEmail();
	}

	private void updateDisplayName( SyncDatabase b, String name )
	{
		// Success of this second step decides navigation; if it fails the e-mail has already
		// changed and only an error is shown.
		b.requestReset( name, new ActionCallback()
		{
			@Override
			public void onResult( String reason, String message )
			{
				Log.i( "Account", "Change profile user name failed: " + message );

				String s =
					translate( "Account_Message_Change_Profile_Error" ) +
					" " +
					translate( "Account_Message_Check_Internet" );

				showMessage( translate( "Account_Change_Profile" ), s );
			}

			@Override
			public void onComplete()
			{
				Log.i( "Account", "Change profile user name success" );
				getListener().onProfileUpdated();
			}
		} );


	}

	@Override
	public int getTabId()
	{
		return 35;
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
		View v = inflater.inflate( LayoutIds.changeProfileFragment, container, false );

		// Password text field
		emailInput = v.findViewById( ViewIds.passwordEditText );
		TextInputLayout emailLayout = v.findViewById( ViewIds.passwordLayout );
		emailLayout.setHint( translate( "Account_Password" ) );
		styleInput( emailInput, emailLayout );

		Button submitButton = ( Button )v.findViewById( ViewIds.submitButton );
		submitButton.setText( translate( "Button_Submit" ) );
		submitButton.setOnClickListener( new View.OnClickListener()
		{
			@Override
			public void onClick( View view )
			{
				onSubmitClick( ChangeProfileFragment.this );
			}
		} );
		styleMajorButton( submitButton );

		Button forgotPasswordButton = ( Button )v.findViewById( ViewIds.forgotPasswordButton );
		forgotPasswordButton.setText( translate( "Account_Forgot_Password" ) );
		forgotPasswordButton.setOnClickListener( new View.OnClickListener()
		{
			@Override
			public void onClick( View view )
			{
				onForgotPasswordClick( ChangeProfileFragment.this );
			}
		} );
		styleMinorButton( forgotPasswordButton );

		return v;
	}
}
