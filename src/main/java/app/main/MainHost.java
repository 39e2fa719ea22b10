package app.main;

import java.io.File;

import app.bible.navigation.BibleNavigator;

/**
 * What the reader fragments reach in their host activity.
 */
public interface MainHost {

	BibleNavigator getBibleNavigator();

	AppServices getAppServices();

	File getFilesDir();

	File getExternalFilesDir(String type);

	/** Whether a user is signed in to the app's sign-in service. */
	boolean isSignedIn();

	/** Whether the app definition turns user accounts, and with them the sync of user data, on. */
	boolean isSyncEnabled();
}
