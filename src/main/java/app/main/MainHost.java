/*
 * Gives the reader fragments one interface to what their host activity owns, so they reach
 * navigation, audio, storage, account state and the AI assistant without depending on the activity
 * class. The host holds the state the fragments share, such as the content of the page rendered
 * last and the history of visited screens.
 */
package app.main;

import java.io.File;

import org.sil.app.lib.common.ai.AIManager;

import app.audio.download.AudioController;
import app.audio.download.AudioService;
import app.bible.navigation.BibleNavigator;
import app.bible.navigation.BookContent;
import app.bible.navigation.ChapterRequest;

/**
 * What the reader fragments reach in their host activity.
 */
public interface MainHost {

	BibleNavigator getBibleNavigator();

	AppServices getAppServices();

	AudioController getAudioController();

	AudioService getAudioService();

	/**
	 * These two methods have the same signatures as Android Context's methods, so an activity that
	 * implements the interface already has them.
	 */
	File getFilesDir();

	File getExternalFilesDir(String type);

	/** Whether a user is signed in to the app's sign-in service. */
	boolean isSignedIn();

	/** Whether the app definition turns user accounts, and with them the sync of user data, on. */
	boolean isSyncEnabled();

	/** Sends the assistant's prompts to the AI provider. */
	AIManager getAIManager();

	/** Opens the reference in the reader and records the visit in the history. */
	void openReference(ChapterRequest request);

	/** What the page rendered last collected; reset before a page is rendered. */
	BookContent getPageBuilder();

	/** The screens visited, for going back to them. */
	NavigationHistory getNavigationHistory();
}
