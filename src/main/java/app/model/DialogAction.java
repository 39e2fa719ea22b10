/*
 * DialogHost shows CANCEL and NO as negative buttons, and the rest as positive.
 */
package app.model;

/**
 * A button of the app's message dialog.
 */
public enum DialogAction {
    OK,
    CANCEL,
    YES,
    NO,
    SIGN_OUT
}
