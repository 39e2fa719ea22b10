/*
 * Lists the four kinds of output a renderer can produce.
 */
package html;

/**
 * What a renderer writes: pages for the app's web view, HTML for the web, EPUB content, or HTML
 * fragments without the document around them.
 */
public enum OutputFormat {
	HTML, EPUB, APP, PARTIAL_HTML
}
