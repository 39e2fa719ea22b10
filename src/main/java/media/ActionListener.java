package media;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.util.Log;

import java.io.IOException;

import app.player.PrepareResult;

/**
 * Plays one audio file with an Android MediaPlayer. The open methods prepare the file from the
 * assets, a device file or a stream URL and report whether it is ready; after a failure,
 * getFailure and getErrorDetail tell why.
 */
public class ActionListener {

    private final Context context;
    private MediaPlayer player;
    private boolean ready = false;
    private PrepareResult failure = PrepareResult.NONE;
    private String errorDetail = "";

    public ActionListener(Context context) {
        this.context = context;
    }

    public boolean openAsset(AssetManager assets, String path) {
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
            float level = Math.max(0f, Math.min(1f, volume / 100f));
            player.setVolume(level, level);
        }
    }

    private MediaPlayer newPlayer() {
        release();
        MediaPlayer mp = new MediaPlayer();
        mp.setAudioAttributes(new AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .build());
        player = mp;
        return mp;
    }

    private boolean prepare(MediaPlayer mp) throws IOException {
        mp.prepare();
        ready = true;
        failure = PrepareResult.NONE;
        errorDetail = "";
        return true;
    }

    private boolean fail(Exception ex) {
        Log.e("AB-Audio", "Cannot open audio", ex);
        ready = false;
        failure = PrepareResult.FILE_NOT_FOUND;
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
    }
}
