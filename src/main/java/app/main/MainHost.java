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
}
