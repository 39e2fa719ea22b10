/*
 * Base for dialog listeners: subclasses must handle button actions, and they may override the
 * value and check box hooks, whose defaults forward to DialogListeners.
 */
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
        // The fromUser flag is passed on, but the default ignores it.
        DialogListeners.onValueChanged(this, host, value, fromUser);
    }

    /**
     * The dialog's check box was ticked or cleared.
     */
    public void onCheckboxChanged(DialogHost host, int id, boolean checked) {
        DialogListeners.onCheckboxChanged(this, host, id, checked);
    }
}
