package app.selection;

/**
 * The text the reader selected in a chapter page.
 */
public class TextSelection {
}
