package app.main;

import java.io.File;

import org.sil.app.lib.common.ai.AIManager;

import app.audio.download.AudioController;
import app.audio.download.AudioService;
import app.bible.navigation.BibleNavigator;

/**
 * What the reader fragments reach in their host activity.
 */
public interface MainHost {

	BibleNavigator getBibleNavigator();

	AppServices getAppServices();

	AIManager getAIManager();

	AudioController getAudioController();

	AudioService getAudioService();

	File getFilesDir();

	File getExternalFilesDir(String type);

	/** Whether a user is signed in to the app's sign-in service. */
	boolean isSignedIn();

	/** Whether the app definition turns user accounts, and with them the sync of user data, on. */
	boolean isSyncEnabled();
}
