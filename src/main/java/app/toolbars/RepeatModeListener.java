/*
 * Callback called with the new repeat mode each time that mode changes.
 */
package app.toolbars;

import app.playback.RepeatMode;

/**
 * Hears a change of the repeat mode.
 */
public interface RepeatModeListener {
    void onRepeatModeChanged(RepeatMode repeatMode);
}
