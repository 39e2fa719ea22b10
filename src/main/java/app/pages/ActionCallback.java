/*
 * Declares one no-argument method, so a lambda can serve as the callback.
 */
package app.pages;

/**
 * Called once the user has closed a message.
 */
public interface ActionCallback {
    void onAction();
}
