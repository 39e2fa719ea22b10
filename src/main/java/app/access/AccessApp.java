/*
 * Holds the app-wide services and objects that the activity and fragments reach through the
 * application context. onCreate builds and loads AppServices, and most other getters go through
 * it, so they work only after onCreate has run. The database, plan store, annotation store and
 * device registry are made on first use; the player, sync store, ads manager, user store and audio
 * saver are made with the application. It also tracks whether an activity is in the foreground,
 * one deferred permission request code, and the URLs of running downloads.
 */
package app.access;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import app.auth.DatabaseAuthRepository;
import app.bookmark.AnnotationStore;
import app.bible.navigation.BibleNavigator;
import app.common.Database;
import app.fragments.BaseFragment;
import app.pages.WebViewHost;
import app.player.Player;
import app.main.AppServices;
import app.sync.SyncDatabase;
import app.sync.SyncDatabaseHolder;

import language.InterfaceLanguageList;

import main.DataStore;

import m7.AdsManager;

import storage.AudioSaver;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * The application: it loads the app definition and the books at start and holds the app-wide
 * services that the activity and the fragments reach through getApplicationContext().
 */
public class AccessApp extends Application {

	private AppServices services;

	/**
	 * The app's one sync store; getSyncDatabase and the annotation store's holder both hand out
	 * this instance.
	 */
	private final SyncDatabase syncDatabase = new DatabaseAuthRepository();

	private final Player player = new Player();

	private Database database;

	private DataStore store;

	private AnnotationStore annotations;

	/**
	 * Marks that no permission result is waiting; request codes are expected to differ from it.
	 */
	private static final int NO_RESULT = -1;

	private boolean active = false;

	/**
	 * Holds only the latest deferred code; a second deferral before the first is handled replaces
	 * it.
	 */
	private int pendingResult = NO_RESULT;

	private Page deviceRegistry;

	private final AdsManager adsManager = new AdsManager();

	private final UserStore userStore = new UserStore();

	/**
	 * Synchronized so that marking, checking and finishing a URL from different threads cannot
	 * corrupt the set; adding a URL twice keeps one entry.
	 */
	private final Set<String> downloadsInProgress = Collections.synchronizedSet(new HashSet<>());

	private final AudioSaver audioSaver = new AudioSaver();

	private BaseFragment currentFragment;

	@Override
	public void onCreate() {
		super.onCreate();
		services = new AppServices(this);
		// Loads the app definition and books before any getter below uses the navigator.
		services.load();
	}

	public AppServices getServices() {
		return services;
	}

	/**
	 * The app's shared preferences: access and registration data (access-code,
	 * registered-user-id, registration-skip-date, start-date) and the settings the screens write.
	 */
	public SharedPreferences getPreferences() {
		return PreferenceManager.getDefaultSharedPreferences(this);
	}

	/**
	 * The loaded app definition and books.
	 */
	public BibleNavigator getAppHost() {
		return services.getNavigator();
	}

	/**
	 * The app's SQLite database, the file the app definition names (database-filename); opened on
	 * first use.
	 */
	public Database getDatabase() {
		if (database == null) {
			// The file name comes from the loaded app definition, so this needs onCreate to have
			// run.
			database = new Database(this, getAppHost().getDatabaseFilename());
		}
		return database;
	}

	/**
	 * The stored data of the reading plans: the database and the plan files.
	 */
	public DataStore getStore() {
		if (store == null) {
			store = new DataStore(this);
		}
		return store;
	}

	/**
	 * The app-wide audio player.
	 */
	public Player getPlayer() {
		return player;
	}

	/**
	 * A web view for the given page of the app, made for the activity that shows it.
	 */
	public WebViewHost getWebViewHost(Activity activity, int pageId) {
		return new WebViewHost(activity);
	}

	/**
	 * Whether an activity of the app is in the foreground; set by its onResume and onPause.
	 */
	public boolean isActive() {
		return active;
	}

	/**
	 * Called from an activity's onResume, with pause called from its onPause, so isActive follows
	 * the foreground.
	 */
	public void resume() {
		active = true;
	}

	public void pause() {
		active = false;
	}

	/**
	 * Keeps the request code of a permission granted while no activity was in the foreground, to
	 * be handled when one resumes.
	 */
	public void deferPermissionResult(int requestCode) {
		pendingResult = requestCode;
	}

	public boolean hasPendingResult() {
		return pendingResult != NO_RESULT;
	}

	/**
	 * Does not clear the code; call clearPendingResult once it is handled, or hasPendingResult
	 * stays true.
	 */
	public int takePendingResult() {
		return pendingResult;
	}

	public void clearPendingResult() {
		pendingResult = NO_RESULT;
	}

	/**
	 * The activity class for a name such as "ImageViewer" or "Intro"; null, as this build has no
	 * such activities.
	 */
	public Class getActivityClass(String name) {
		return null;
	}

	/**
	 * The activity class for editing settings; null, as this build has none.
	 */
	public Class getEditSettingsClass() {
		return null;
	}

	/**
	 * The interface languages of the loaded app definition.
	 */
	public InterfaceLanguageList getLocaleStore() {
		return getAppHost().getContext().getInterfaceLanguages();
	}

	/**
	 * This device's identifiers for the access checks.
	 */
	public Page getDeviceRegistry() {
		if (deviceRegistry == null) {
			deviceRegistry = new Page(this);
		}
		return deviceRegistry;
	}

	/**
	 * The app's file and folder helper.
	 */
	public MediaFileManager getStorageHelper() {
		return services.getMediaFileManager();
	}

	public AdsManager getAdsManager() {
		return adsManager;
	}

	public UserStore getUserStore() {
		return userStore;
	}

	/**
	 * The user's marks of verses: in the app's database, and for a signed-in user in the sync store.
	 */
	public AnnotationStore getAnnotations() {
		if (annotations == null) {
			// Built once, with the database, a holder that always returns the app's one sync
			// store, and the users path of the app definition.
			annotations = new AnnotationStore(getDatabase(), new SyncDatabaseHolder() {
				@Override
				public SyncDatabase getDatabase() {
					return syncDatabase;
				}
			}, getAppHost().getUsersPath());
		}
		return annotations;
	}

	/**
	 * The user's sign-in and sync store (the account screens and the signed-in user's data).
	 */
	public SyncDatabase getSyncDatabase() {
		return syncDatabase;
	}

	/**
	 * The addresses handed to the download manager and not yet finished.
	 */
	public void markInProgress(String url) {
		downloadsInProgress.add(url);
	}

	public boolean isInProgress(String url) {
		return downloadsInProgress.contains(url);
	}

	public void markFinished(String url) {
		// Removing a URL that was never marked changes nothing.
		downloadsInProgress.remove(url);
	}

	/**
	 * Saves cut audio to files (ffmpeg).
	 */
	public AudioSaver getAudioSaver() {
		return audioSaver;
	}

	/**
	 * The page shown now, which hears of changed chapter files; set by the page when it resumes.
	 */
	public BaseFragment getCurrentFragment() {
		return currentFragment;
	}

	public void setCurrentFragment(BaseFragment fragment) {
		currentFragment = fragment;
	}
}
