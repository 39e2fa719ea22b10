/*
 * Holds the content of one message dialog for DialogHost to build from. The title and message are
 * fixed at construction, and the rest is set afterwards. In DialogHost a progress mode wins over
 * the check box, so when both are set the check box is never shown.
 */
package app.media;

import java.util.EnumSet;

import app.model.DialogAction;
import app.model.ProgressMode;

/**
 * What the app's message dialog shows: an optional title, the message, its buttons, an optional
 * progress indicator, and the listener told which button was pressed.
 */
public class AlertDialog {

    private final String title;
    private final String message;
    /**
     * Starts empty rather than null, so DialogHost's loop over the buttons runs zero times when
     * none are set.
     */
    private EnumSet<DialogAction> buttons = EnumSet.noneOf(DialogAction.class);
    private DialogListener listener;
    private ProgressMode mode;
    private String checkboxText;

    public AlertDialog(String title, String message) {
        this.title = title;
        this.message = message;
    }

    public String getTitle() {
        return title;
    }

    public boolean hasTitle() {
        // An empty title counts as no title, so DialogHost leaves the title row out.
        return title != null && !title.isEmpty();
    }

    public String getMessage() {
        // A null message is shown as an empty message.
        return message != null ? message : "";
    }

    public EnumSet<DialogAction> getButtons() {
        return buttons;
    }

    public void setButtons(EnumSet<DialogAction> buttons) {
        this.buttons = buttons;
    }

    public DialogListener getListener() {
        return listener;
    }

    public void setListener(DialogListener listener) {
        this.listener = listener;
    }

    public String getCheckboxText() {
        return checkboxText;
    }

    /**
     * Shows a check box with this text under the message.
     */
    public void setCheckboxText(String checkboxText) {
        this.checkboxText = checkboxText;
    }

    /**
     * The progress shown under the message; null for none.
     */
    public ProgressMode getMode() {
        return mode;
    }

    public void setMode(ProgressMode mode) {
        this.mode = mode;
    }

    /**
     * Messages are written to the log when shown; progress dialogs are not.
     */
    public boolean shouldLog() {
        // Tied only to the mode, so setting any progress mode, determinate or indeterminate, turns
        // logging off.
        return mode == null;
    }
}
