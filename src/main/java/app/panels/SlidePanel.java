package app.panels;

/**
 * A panel that slides in over the reader pages.
 */
public class SlidePanel {
}
