/*
 * Lists the pane layouts; only the two-pane layout is defined.
 */
package app.config;

/**
 * The layouts of the reader panes.
 */
public enum LayoutType {
    TWO_PANE
}
