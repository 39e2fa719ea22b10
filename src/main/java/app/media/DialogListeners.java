package app.media;

/**
 * What the app's dialog listeners do by default.
 */
public class DialogListeners {

    /**
     * Shows the new value on the dialog's progress bar.
     */
    public static void onValueChanged(DialogListener listener, DialogHost host, int value, boolean fromUser) {
        host.setValue(value);
    }
}
