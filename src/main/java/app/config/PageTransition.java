/*
 * Lists the page-change styles: slide, fade and slide over.
 */
package app.config;

/**
 * How the reader pages change.
 */
public enum PageTransition {
    SLIDE, FADE, SLIDE_OVER
}
