/*
 * One track of a playlist, linking a media file and its AudioInfo to an optional player. It
 * records where the track sits in the playlist and whether it is silent or chained to the previous
 * track. The player is set from outside, and the prepared flag is set only through markPrepared.
 * isPrepared needs both that flag and a player that reports ready.
 */
package app.audio.download;

import app.bible.navigation.AudioInfo;
import app.common.MediaFile;
import media.ActionListener;

/**
 * One track of the player's playlist: the file it plays, the audio it belongs to, its player,
 * its place in the playlist (start, optional end, duration) and whether it is a silent filler
 * track or is chained to play straight after the previous track.
 */
public class Bookmark {

  /**
   * Null until setPlayer; prepare and stopPlayer do nothing without it.
   */
  private ActionListener player;
  private MediaFile file;
  private AudioInfo audioInfo;
  private long startTime;
  /**
   * -1 is the "no end time" value that hasEndTime checks for; no setter is shown, so it stays -1
   * unless set elsewhere.
   */
  private long endTime = -1L;
  private long duration;
  private boolean silent;
  private boolean chained;
  private boolean prepared;

  public ActionListener getPlayer() {
    return player;
  }

  public void setPlayer(ActionListener player) {
    this.player = player;
  }

  public MediaFile getFile() {
    return file;
  }

  public void setFile(MediaFile file) {
    this.file = file;
  }

  public AudioInfo getAudioInfo() {
    return audioInfo;
  }

  public void setAudioInfo(AudioInfo audioInfo) {
    this.audioInfo = audioInfo;
  }

  /**
   * Where the track starts in the playlist, in ms.
   */
  public long getStartTime() {
    return startTime;
  }

  public boolean hasEndTime() {
    // Zero counts as a real end time; only negative values mean there is none.
    return endTime >= 0L;
  }

  public long getEndTime() {
    return endTime;
  }

  public long getDuration() {
    return duration;
  }

  public void setDuration(long duration) {
    this.duration = duration;
  }

  public void setSilent(boolean silent) {
    this.silent = silent;
  }

  /**
   * Silent filler tracks are not shown as the track being played.
   */
  public boolean needsDisplay() {
    return !silent;
  }

  public boolean isChained() {
    return chained;
  }

  public void setChained(boolean chained) {
    this.chained = chained;
  }

  /**
   * True when the track names a file to play.
   */
  public boolean isAvailable() {
    // False when no file is set, as well as when the file names nothing.
    return file != null && file.hasFile();
  }

  /**
   * True once the track has a player for its file.
   */
  public boolean isLoaded() {
    return player != null;
  }

  /**
   * True once the track's prepared callback has marked it and while its player stays ready.
   */
  public boolean isPrepared() {
    // All three must hold: a track marked prepared whose player later stops being ready reads as
    // not prepared.
    return prepared && player != null && player.isReady();
  }

  public void prepare() {
    if (player != null) {
      player.prepare();
    }
  }

  public void stopPlayer() {
    if (player != null) {
      player.stop();
    }
  }

  /**
   * The track's file source.
   */
  public MediaFile getSource() {
    // Returns the same object as getFile.
    return file;
  }

  /**
   * Called when the track's player has prepared its file.
   */
  public void markPrepared() {
    prepared = true;
  }

  /**
   * True when the track is text read out by speech.
   */
  public boolean hasSpeechText() {
    // Needs both an AudioInfo and that AudioInfo's own speech test, which is text with no audio.
    return audioInfo != null && audioInfo.isSpeech();
  }

  /**
   * The audio whose text the track reads out.
   */
  public AudioInfo getSpeechItem() {
    return audioInfo;
  }
}
