package app.popup;

/**
 * The popup menu of the reader's action bar.
 */
public class ActionMenuPopup {
}
