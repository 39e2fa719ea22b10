package app.media;

import app.model.DialogAction;

/**
 * Hears which button of the app's message dialog the user pressed; the dialog is closed after.
 */
public abstract class DialogListener {

    public abstract void onAction(DialogHost host, DialogAction action);

    /**
     * A new value for the dialog's progress.
     */
    public void onValueChanged(DialogHost host, int value, boolean fromUser) {
        DialogListeners.onValueChanged(this, host, value, fromUser);
    }
}
