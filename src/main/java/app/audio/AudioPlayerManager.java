/*
 * Hands out a new audio player per call and keeps the playback notification's listener.
 */
package app.audio;

import android.content.Context;

import media.ActionListener;

/**
 * Creates the audio players and holds the listener of the playback notification's buttons.
 */
public class AudioPlayerManager {

    /**
     * Set by setNotificationListener; a later call replaces the earlier listener.
     */
    private NotificationActionListener notificationListener;

    /**
     * Nothing is kept here, so the caller owns the returned player and must release it.
     */
    public ActionListener createPlayer(Context context) {
        return new ActionListener(context);
    }

    public void setNotificationListener(NotificationActionListener listener) {
        notificationListener = listener;
    }
}
