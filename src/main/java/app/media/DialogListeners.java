/*
 * Holds DialogListener's default behaviour as static methods, so a listener that overrides a hook
 * can still call the default from its own code.
 */
package app.media;

/**
 * What the app's dialog listeners do by default.
 */
public class DialogListeners {

    /**
     * Shows the new value on the dialog's progress bar.
     */
    public static void onValueChanged(DialogListener listener, DialogHost host, int value, boolean fromUser) {
        // setValue does nothing when the dialog has no progress bar.
        host.setValue(value);
    }

    /**
     * A check box change needs nothing by default: the listener reads it when it wants it.
     */
    public static void onCheckboxChanged(DialogListener listener, DialogHost host, int id, boolean checked) {
    }
}
