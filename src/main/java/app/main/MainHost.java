package app.main;

import app.bible.navigation.BibleNavigator;

/**
 * What the reader fragments reach in their host activity.
 */
public interface MainHost {

	BibleNavigator getBibleNavigator();

	AppServices getAppServices();
}
