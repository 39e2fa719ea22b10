/*
 * Declares the callbacks through which start-up, the users list, the font picker and the message
 * form report to the main activity.
 */
package g7;

import app.fonts.FontSettings;

/**
 * App events the main activity answers: start-up done, a navigation action of the users list
 * (1 add user, 2 users list), a chosen font, and a message sent.
 */
public interface AppEventListener {
	void onStartupReady();

	void onNavigationAction(int menuItemId);

	void onFontChosen(FontSettings newOption);

	void onMessageSent(String name, String email);
}
