/*
 * Tells whether a book's pages are read as SFM marker items or as HTML.
 */
package app.bible.navigation;

/**
 * The format of a book's text files: SFM (USFM-like markers) or HTML.
 */
public enum PageFormat {
    SFM,
    HTML
}
