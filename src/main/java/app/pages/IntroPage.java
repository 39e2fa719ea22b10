/*
 * Declares one no-argument progress hook, so a lambda can serve as the listener.
 */
package app.pages;

/**
 * Listens to a media-file search while it runs; onProgress is called from the searching thread
 * each time the search reports progress.
 */
public interface IntroPage {
    void onProgress();
}
