/*
 * Keeps one playlist of tracks and a cursor into it, and sends pause, stop and volume commands to
 * the track under the cursor. The cursor runs from 0 up to items.size(); reaching the size means
 * the playlist has played out, and activePlayer, isActive and hasCurrentItem all report that end.
 * offset and elapsed are plain positions that callers set, and position and elapsed are the same
 * field. state is only what the bar shows: pause, stop and stopAll set it, and setState sets any
 * other value. clear stops every track before it empties the list, so no track is left playing
 * after its entry is gone.
 */
package app.player;

import java.util.ArrayList;
import java.util.List;

import app.audio.download.Bookmark;
import app.playback.ActivityState;
import media.ActionListener;

/**
 * The app-wide audio player, kept by the application so that one audio plays at a time. It holds
 * the playlist of the page's tracks, the active track, the playlist position where the active
 * track starts and the time played before it, and the state the audio bar shows.
 */
public class Player {

    /**
     * getItems hands out this list itself, so changes a caller makes through it show here.
     */
    private final List<Bookmark> items = new ArrayList<>();
    /**
     * Ranges from 0 to items.size(); it equals the size once moveToNext has stepped past the last
     * track, and only clear sets it back.
     */
    private int currentIndex = 0;
    private long offset = 0L;
    private long elapsed = 0L;
    /**
     * The playlist-wide listener; isPrepared reads it, while each track keeps its own player.
     */
    private ActionListener player;
    private ActivityState state = ActivityState.OFF;
    private boolean audioEnabled = true;

    public List<Bookmark> getItems() {
        return items;
    }

    public boolean hasItems() {
        return !items.isEmpty();
    }

    /**
     * Adds a track at the end of the playlist and returns it.
     */
    public Bookmark addBookmark() {
        Bookmark item = new Bookmark();
        items.add(item);
        return item;
    }

    /**
     * The track this player plays; null when it is not in the playlist.
     */
    public Bookmark findTrack(ActionListener trackPlayer) {
        for (Bookmark item : items) {
            // Compares by identity, so an equal but distinct listener object does not match; the
            // first matching track wins.
            if (item.getPlayer() == trackPlayer) {
                return item;
            }
        }
        return null;
    }

    public Bookmark getFirstItem() {
        return items.isEmpty() ? null : items.get(0);
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public boolean hasCurrentItem() {
        // Example: with 3 tracks, indexes 0 to 2 are current; after three moveToNext calls the
        // index is 3 and this is false.
        return currentIndex < items.size();
    }

    /**
     * The track that is playing or next to play; null once the playlist has played to its end.
     */
    public Bookmark activePlayer() {
        return hasCurrentItem() ? items.get(currentIndex) : null;
    }

    /**
     * True while a track of the playlist is left to play.
     */
    public boolean isActive() {
        return hasCurrentItem();
    }

    public void moveToNext() {
        // Stops at items.size(), so calls at the end leave the cursor there instead of moving it
        // further past the list.
        if (currentIndex < items.size()) {
            currentIndex++;
        }
    }

    /**
     * Records the playlist position where the active track starts.
     */
    public void startAt(long position) {
        this.offset = position;
    }

    public long getOffset() {
        return offset;
    }

    public long getElapsed() {
        return elapsed;
    }

    public void setElapsed(long elapsed) {
        this.elapsed = elapsed;
    }

    public void setPlayer(ActionListener player) {
        this.player = player;
    }

    public void pause() {
        Bookmark item = activePlayer();
        // A track may have no player yet; then only the bar's state changes.
        if (item != null && item.getPlayer() != null) {
            item.getPlayer().pause();
        }
        // Set even when nothing was playing, so the bar shows paused.
        state = ActivityState.PAUSED;
    }

    /**
     * Stops the active track.
     */
    public void stop() {
        Bookmark item = activePlayer();
        if (item != null) {
            // Stops only the track at the cursor; stopAll reaches the others.
            item.stopPlayer();
        }
        state = ActivityState.OFF;
    }

    /**
     * Stops every track of the playlist.
     */
    public void stopAll() {
        for (Bookmark item : items) {
            item.stopPlayer();
        }
        state = ActivityState.OFF;
    }

    public void lowerVolume() {
        Bookmark item = activePlayer();
        if (item != null && item.getPlayer() != null) {
            item.getPlayer().lowerVolume();
        }
    }

    /**
     * The active track's volume as a percentage; 0 when no track is active.
     */
    public int getVolume() {
        Bookmark item = activePlayer();
        // Also 0 when the active track has no player.
        return (item != null && item.getPlayer() != null) ? item.getPlayer().getVolume() : 0;
    }

    public ActivityState getState() {
        return state;
    }

    public void setState(ActivityState state) {
        this.state = state;
    }

    /**
     * True when the playlist's player is loaded and ready to play.
     */
    public boolean isPrepared() {
        // False before setPlayer is called or after it is given null.
        return player != null && player.isReady();
    }

    /**
     * The playing position in the playlist.
     */
    public long getPosition() {
        // Reads the same field as getElapsed, so setPosition and setElapsed overwrite each other.
        return elapsed;
    }

    public void setPosition(long position) {
        this.elapsed = position;
    }

    /**
     * The audio is on for the app. The playlist gets its tracks only when the play button prepares
     * a page's audio, so the bar shows its play button before that.
     */
    public boolean isAudioEnabled() {
        return audioEnabled;
    }

    /**
     * Stops every track and empties the playlist, ready for the tracks of another page.
     */
    public void clear() {
        // Stops the tracks first, because after items.clear() this class can no longer reach them.
        stopAll();
        items.clear();
        currentIndex = 0;
        offset = 0L;
        elapsed = 0L;
    }
}
