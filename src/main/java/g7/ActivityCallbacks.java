/*
 * Lists the requests that dialogs and screens send back to the main activity; through
 * SettingChangeListener, the activity also hears of changed settings.
 */
package g7;

import o7.SettingsPanel;

/**
 * What the dialogs and screens shown by the main activity ask of it: a changed setting, going
 * back, cancelling, finishing an action, closing, or leaving the app.
 */
public interface ActivityCallbacks extends SettingsPanel.SettingChangeListener {
	void onBackRequested();

	void onCancelRequested();

	void onActionDone();

	void onCloseRequested();

	void onExitRequested();
}
