/*
 * Shared player helpers; handleError logs the failure code and message under the "Player" tag and
 * then calls stop on the player.
 */
package player;

import android.util.Log;

import media.ActionListener;

/**
 * Handling shared by the players.
 */
public class Base {

    private static final String LOG_TAG = "Player";

    /**
     * A player that failed to prepare is logged and stopped.
     */
    public static void handleError(ActionListener.PrepareListener listener, ActionListener player, int code, String message) {
        Log.e(LOG_TAG, "Player error " + code + ": " + message);
        player.stop();
    }
}
