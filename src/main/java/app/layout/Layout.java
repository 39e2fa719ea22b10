package app.layout;

/**
 * A layout of the reader panes.
 */
public class Layout {
}
