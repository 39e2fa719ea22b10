/*
 * Callback for the playback notification's buttons.
 */
package app.audio;

/**
 * Hears the buttons of the playback notification.
 */
public interface NotificationActionListener {
    void onAction(String action);
}
