package app.audio.download;

import app.playback.ActivityState;
import media.ActionListener;

/**
 * The app's audio, kept for all reader pages: the player of the audio that is playing, the one
 * queued to play next, and the playback state.
 */
public class AudioController {

  private ActionListener currentPlaylist;
  private ActionListener queuedPlaylist;
  private ActivityState state = ActivityState.OFF;
  private ActivityState startPosition = ActivityState.OFF;

  public ActivityState getState() {
    return state;
  }

  /**
   * The state playback starts in when a page opens.
   */
  public ActivityState getStartPosition() {
    return startPosition;
  }

  public ActionListener getCurrentPlaylist() {
    return currentPlaylist;
  }

  public ActionListener getQueuedPlaylist() {
    return queuedPlaylist;
  }

  /**
   * True while a player holds audio.
   */
  public boolean hasSession() {
    return currentPlaylist != null;
  }

  /**
   * Stops and frees the playing audio.
   */
  public void stop() {
    if (currentPlaylist != null) {
      currentPlaylist.release();
    }
    state = ActivityState.OFF;
  }
}
