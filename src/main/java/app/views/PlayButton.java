/*
 * An image button that tracks the audio state and shows the play or pause icon to match. It also
 * holds a style and a size; the size sets its pixel dimension. Colour setters fill the background
 * or recolour the icon.
 */
package app.views;

import android.content.Context;
import android.graphics.PorterDuff;

import androidx.appcompat.widget.AppCompatImageButton;

import app.playback.ActivityState;
import app.res.Icons;
import core.PlayButtonSize;
import core.PlayButtonStyle;

/**
 * The play/pause button of the audio bar.
 */
public class PlayButton extends AppCompatImageButton {

    private PlayButtonStyle buttonStyle = PlayButtonStyle.ARROW;
    private PlayButtonSize buttonSize = PlayButtonSize.NORMAL;
    private ActivityState audioState = ActivityState.OFF;

    public PlayButton(Context context) {
        super(context);
    }

    public ActivityState getAudioState() {
        return audioState;
    }

    public void setButtonStyle(PlayButtonStyle style) {
        buttonStyle = style;
    }

    public void setButtonSize(PlayButtonSize size) {
        buttonSize = size;
    }

    /**
     * The icon's side in pixels: 64 dp for LARGE, 48 dp otherwise.
     */
    public int getButtonSizeInPixels() {
        int dp = buttonSize == PlayButtonSize.LARGE ? 64 : 48;
        // The dp value is scaled by the display density and rounded: 48 dp at density 2.625 gives
        // 126 px, and 64 dp at 2.0 gives 128 px.
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    public void setColor(int color) {
        setBackgroundColor(color);
    }

    public void setIconColor(int color) {
        // SRC_IN keeps the icon's shape and alpha and replaces its colour.
        setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Shows the pause icon while playing and the play icon otherwise, in the named icon style.
     */
    public void setState(ActivityState state, String iconName) {
        // The image depends only on the state: PLAYING shows pause, and every other state, OFF
        // included, shows play. The icon name only updates the stored style.
        audioState = state;
        buttonStyle = PlayButtonStyle.fromName(iconName);
        setImageResource(state == ActivityState.PLAYING ? Icons.pause : Icons.play);
    }
}
