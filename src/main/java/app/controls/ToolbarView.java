package app.controls;

/**
 * A tool bar of the reader.
 */
public class ToolbarView {
}
