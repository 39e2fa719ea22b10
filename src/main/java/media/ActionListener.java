/*
 * Wraps one MediaPlayer at a time, with a ready flag and an ActivityState beside it that the
 * playback calls check before they touch the player. Each open method builds a new player through
 * newPlayer, which releases the previous one and installs the callbacks, and then prepares it
 * synchronously. Success clears the failure and calls the prepare listener. An exception is
 * logged, recorded as FILE_NOT_FOUND and reported only by the false result; a later player error
 * instead resets the state and calls the listener's onError. The speed from the settings provider
 * is applied on every play.
 */
package media;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import app.playback.ActivityState;
import app.player.PrepareResult;
import settings.PlayerSettingsProvider;

/**
 * Plays one audio file with an Android MediaPlayer. The open methods prepare the file from the
 * assets, a device file or a stream URL and report whether it is ready; after a failure,
 * getFailure and getErrorDetail tell why. Its listeners hear when the file is prepared, fails or
 * plays to its end; its state is the one the reader's audio bar shows.
 */
public class ActionListener {

    /**
     * Hears that the player's file is prepared, or that the player failed.
     */
    public interface PrepareListener {
        void onPrepared(ActionListener player);

        default void onError(ActionListener player, int code, String message) {
        }
    }

    /**
     * Hears that the player played its file to the end.
     */
    public interface CompletionListener {
        void onComplete(ActionListener player);
    }

    /**
     * Starting from full volume, about ten lowerVolume calls bring the level to 0.
     */
    private static final float LOWER_VOLUME_STEP = 0.1f;

    private final Context context;
    private MediaPlayer player;
    /**
     * True only between a successful prepare and the next stop, release, player error or new open;
     * playback, seeking and position calls require it.
     */
    private boolean ready = false;
    /**
     * FILE_NOT_FOUND after any exception while opening or preparing, NONE after a successful
     * prepare.
     */
    private PrepareResult failure = PrepareResult.NONE;
    private String errorDetail = "";
    private PrepareListener prepareListener;
    private CompletionListener completionListener;
    private ActivityState state = ActivityState.OFF;
    private String title;
    private String subtitle;
    /**
     * Cleared by the first play and never set back, even when a new file is opened.
     */
    private boolean firstPlay = true;
    /**
     * The level last set, from 0 to 1, which getVolume and lowerVolume read.
     */
    private float volume = 1f;
    private final PlaybackAnalytics analytics = new PlaybackAnalytics();

    public ActionListener(Context context) {
        this.context = context;
    }

    public boolean openAsset(AssetManager assets, String path) {
        // The offset and length select the asset's bytes within the larger file that the
        // descriptor covers; the block closes the descriptor after prepare.
        try (AssetFileDescriptor afd = assets.openFd(path)) {
            MediaPlayer mp = newPlayer();
            mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return prepare(mp);
        } catch (IOException | RuntimeException ex) {
            return fail(ex);
        }
    }

    public boolean openFile(Context context, String path) {
        try {
            MediaPlayer mp = newPlayer();
            mp.setDataSource(path);
            return prepare(mp);
        } catch (IOException | RuntimeException ex) {
            return fail(ex);
        }
    }

    /**
     * prepare is synchronous, so this call blocks until the stream's player is ready or fails.
     */
    public boolean openStream(String url) {
        try {
            MediaPlayer mp = newPlayer();
            mp.setDataSource(url);
            return prepare(mp);
        } catch (IOException | RuntimeException ex) {
            return fail(ex);
        }
    }

    public boolean isReady() {
        return ready;
    }

    public void setPrepareListener(PrepareListener listener) {
        this.prepareListener = listener;
    }

    public void setCompletionListener(CompletionListener listener) {
        this.completionListener = listener;
    }

    /**
     * Prepares the file that was opened again, as after stop.
     */
    public void prepare() {
        // Reuses the current player and keeps its data source and callbacks; it does nothing
        // before any open or after release.
        if (player != null) {
            try {
                prepare(player);
            } catch (IOException | RuntimeException ex) {
                fail(ex);
            }
        }
    }

    /**
     * The Android player, for chaining the next track to this one.
     */
    public MediaPlayer getMediaPlayer() {
        return player;
    }

    /**
     * Starts or resumes playback of a prepared file.
     */
    public void play() {
        // Settings are applied after start on every call, so a changed speed also takes effect on
        // resume.
        if (player != null && ready) {
            player.start();
            applySettings();
            firstPlay = false;
            state = ActivityState.PLAYING;
        }
    }

    public void pause() {
        if (player != null && ready && player.isPlaying()) {
            player.pause();
        }
        // The state becomes PAUSED even when nothing was playing.
        state = ActivityState.PAUSED;
    }

    /**
     * Stops playback; the file must be prepared again before it plays.
     */
    public void stop() {
        if (player != null && ready) {
            player.stop();
        }
        // ready drops even without a player, so position, duration and isPlaying give 0 or false
        // until prepare runs again.
        ready = false;
        state = ActivityState.OFF;
    }

    public boolean isPlaying() {
        return player != null && ready && player.isPlaying();
    }

    /**
     * True while the player holds a prepared file that is playing or paused.
     */
    public boolean isActive() {
        // The state is checked too, so a file that is prepared but has never played (state OFF) is
        // not active.
        return ready && (state == ActivityState.PLAYING || state == ActivityState.PAUSED);
    }

    public static boolean isPlaying(ActionListener player) {
        return player != null && player.isPlaying();
    }

    public static boolean isActive(ActionListener player) {
        return player != null && player.isActive();
    }

    public static boolean isPlayable(ActionListener player) {
        return player != null && player.isReady();
    }

    /**
     * The analytics events to report for this player's playback.
     */
    public PlaybackAnalytics getAnalytics() {
        return analytics;
    }

    /**
     * True until the player first starts playing.
     */
    public boolean isFirstPlay() {
        return firstPlay;
    }

    /**
     * The length of the prepared file in ms; 0 before it is prepared.
     */
    public long getDuration() {
        return (player != null && ready) ? player.getDuration() : 0L;
    }

    /**
     * The playback position in ms; 0 before the file is prepared.
     */
    public long getPosition() {
        return (player != null && ready) ? player.getCurrentPosition() : 0L;
    }

    public void seekTo(long position) {
        if (player != null && ready) {
            // The position is cast to int milliseconds, which covers up to about 24 days.
            player.seekTo((int) position);
        }
    }

    public void rewind(int seconds) {
        // Clamped at 0; e.g. at 3000 ms, rewind(5) seeks to 0 rather than to -2000.
        seekTo(Math.max(0L, getPosition() - seconds * 1000L));
    }

    public void fastForward(int seconds) {
        // Clamped to the length; e.g. at 58000 ms in a 60000 ms file, fastForward(5) seeks to
        // 60000.
        seekTo(Math.min(getDuration(), getPosition() + seconds * 1000L));
    }

    /**
     * Speed needs playback parameters, which the media player has from Android 6.
     */
    public static boolean isSpeedSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public void setSpeed(float speed) {
        if (player != null && ready && isSpeedSupported()) {
            // Only the speed of the current parameters changes; the other parameters are kept as
            // they were.
            PlaybackParams params = player.getPlaybackParams();
            player.setPlaybackParams(params.setSpeed(speed));
        }
    }

    /**
     * Lowers the volume one step, for a fade out; the volume stops at 0.
     */
    public void lowerVolume() {
        // e.g. 0.25 becomes 0.15, and 0.05 becomes 0 instead of going negative.
        setLevel(Math.max(0f, volume - LOWER_VOLUME_STEP));
    }

    /**
     * The volume as a percentage (100 = as recorded).
     */
    public int getVolume() {
        // e.g. a level of 0.15 gives 15.
        return Math.round(volume * 100f);
    }

    public ActivityState getState() {
        return state;
    }

    public void setState(ActivityState state) {
        this.state = state;
    }

    /**
     * The title the playback notification shows (the book and chapter).
     */
    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * The subtitle the playback notification shows (the collection).
     */
    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public PrepareResult getFailure() {
        return failure;
    }

    public String getErrorDetail() {
        return errorDetail;
    }

    /**
     * Applies the file's volume, a percentage (100 = as recorded).
     */
    public void applyOptions(int volume) {
        if (player != null) {
            // Clamped to 0..1: 45 gives 0.45, 150 gives 1.0 and -20 gives 0; without a player the
            // value is neither applied nor stored.
            float level = Math.max(0f, Math.min(1f, volume / 100f));
            setLevel(level);
        }
    }

    private void setLevel(float level) {
        volume = level;
        if (player != null) {
            player.setVolume(level, level);
        }
    }

    private MediaPlayer newPlayer() {
        // Frees any earlier player first, which also clears ready and sets the state to OFF, so at
        // most one MediaPlayer is held.
        release();
        MediaPlayer mp = new MediaPlayer();
        mp.setAudioAttributes(new AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .build());
        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer finished) {
                // A finished file counts as paused and stays ready, so isActive stays true and
                // play can start it again.
                state = ActivityState.PAUSED;
                if (completionListener != null) {
                    completionListener.onComplete(ActionListener.this);
                }
            }
        });
        mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer failed, int what, int extra) {
                ready = false;
                state = ActivityState.OFF;
                errorDetail = "Media player error " + what + " (" + extra + ")";
                if (prepareListener != null) {
                    prepareListener.onError(ActionListener.this, what, errorDetail);
                }
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener.
                return true;
            }
        });
        player = mp;
        return mp;
    }

    private boolean prepare(MediaPlayer mp) throws IOException {
        // If this throws, the lines below are skipped and the caller's catch records the failure.
        mp.prepare();
        ready = true;
        failure = PrepareResult.NONE;
        errorDetail = "";
        if (prepareListener != null) {
            // Because preparing is synchronous, the listener runs on the caller's thread before
            // the open method returns.
            prepareListener.onPrepared(this);
        }
        return true;
    }

    private boolean fail(Exception ex) {
        Log.e("AB-Audio", "Cannot open audio", ex);
        ready = false;
        // Every open failure is reported as FILE_NOT_FOUND, whatever the exception was.
        failure = PrepareResult.FILE_NOT_FOUND;
        // Uses the exception's class and text when it has no message.
        errorDetail = ex.getMessage() != null ? ex.getMessage() : ex.toString();
        return false;
    }

    /**
     * Stops and frees the player.
     */
    public void release() {
        if (player != null) {
            player.release();
            player = null;
        }
        ready = false;
        state = ActivityState.OFF;
    }

    /**
     * Samples per second of the silent track; at one byte per sample, this is also its bytes per
     * second.
     */
    private static final int SILENCE_RATE = 8000;

    private PlayerSettingsProvider settingsProvider;

    /**
     * Where the player gets the user's settings (the speed), applied each time it starts playing.
     */
    public void setSettingsProvider(PlayerSettingsProvider provider) {
        this.settingsProvider = provider;
    }

    private void applySettings() {
        if (settingsProvider != null) {
            setSpeed(settingsProvider.getSettings().getSpeed());
        }
    }

    /**
     * Prepares a silent track of the given length in ms, which a timer plays for a page without
     * an audio file: a WAV file of silence, written once to the app's cache.
     */
    public boolean prepare(Context context, int durationMs) {
        // One cache file per length, e.g. silence-5000.wav, which later calls for the same length
        // reuse.
        File file = new File(context.getCacheDir(), "silence-" + durationMs + ".wav");
        if (!file.exists()) {
            try {
                writeSilence(file, durationMs);
            } catch (IOException ex) {
                return fail(ex);
            }
        }
        // Opened as a device file, so it goes through the same prepare, listener and failure path
        // as any other file.
        return openFile(context, file.getPath());
    }

    // 8-bit mono PCM at 8000 Hz, where silence is the middle value 0x80.
    private static void writeSilence(File file, int durationMs) throws IOException {
        // The long product avoids int overflow; e.g. 8000 × 5000 ms / 1000 gives 40000 data bytes.
        int dataSize = (int) ((long) SILENCE_RATE * durationMs / 1000L);
        // 44 bytes of header come before the samples.
        byte[] data = new byte[44 + dataSize];
        writeText(data, 0, "RIFF");
        // The RIFF size counts everything after this field: 36 header bytes plus the data.
        writeInt(data, 4, 36 + dataSize, 4);
        writeText(data, 8, "WAVE");
        writeText(data, 12, "fmt ");
        // A 16-byte fmt chunk: format 1 (PCM), one channel, the rate, a byte rate equal to it, a
        // block align of 1 and 8 bits per sample.
        writeInt(data, 16, 16, 4);
        writeInt(data, 20, 1, 2);
        writeInt(data, 22, 1, 2);
        writeInt(data, 24, SILENCE_RATE, 4);
        writeInt(data, 28, SILENCE_RATE, 4);
        writeInt(data, 32, 1, 2);
        writeInt(data, 34, 8, 2);
        writeText(data, 36, "data");
        writeInt(data, 40, dataSize, 4);
        java.util.Arrays.fill(data, 44, data.length, (byte) 0x80);
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
    }

    private static void writeText(byte[] data, int at, String text) {
        for (int i = 0; i < text.length(); i++) {
            // Each char is cut to its low byte, which is exact for the ASCII tags written here.
            data[at + i] = (byte) text.charAt(i);
        }
    }

    // Little-endian, as WAV headers are.
    private static void writeInt(byte[] data, int at, int value, int bytes) {
        for (int i = 0; i < bytes; i++) {
            // Lowest byte first; e.g. 8000 (0x1F40) in four bytes is written as 0x40, 0x1F, 0, 0.
            data[at + i] = (byte) (value >> (8 * i));
        }
    }
}
