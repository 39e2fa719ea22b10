/*
 * Image button that shows the current repeat mode as an icon and steps to the next allowed mode on
 * each click, then tells the listener. setRepeatMode picks the icon, and nextMode walks the
 * RepeatMode values in declaration order, wrapping round.
 */
package app.controls;

import android.content.Context;
import android.graphics.PorterDuff;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageButton;

import java.util.EnumSet;

import app.R;
import app.playback.RepeatMode;
import app.toolbars.RepeatModeListener;

/**
 * The audio bar button that shows the repeat mode; a click moves to the next available mode.
 */
public class RepeatButton extends AppCompatImageButton {

    private RepeatMode repeatMode = RepeatMode.REPEAT_OFF_CONTINUE_TO_NEXT_PAGE;
    /**
     * Every mode is allowed until setAvailableRepeatModes is called, so a click can reach any mode
     * before then.
     */
    private EnumSet<RepeatMode> availableModes = EnumSet.allOf(RepeatMode.class);
    private RepeatModeListener listener;

    public RepeatButton(Context context) {
        super(context);
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nextMode();
            }
        });
    }

    public RepeatMode getRepeatMode() {
        return repeatMode;
    }

    public void setRepeatMode(RepeatMode mode) {
        repeatMode = mode;
        // REPEAT_PAGE and REPEAT_SELECTION have their own icons; every other mode shows the off
        // icon.
        switch (mode) {
            case REPEAT_PAGE:
                setImageResource(R.drawable.ic_repeat_on);
                break;
            case REPEAT_SELECTION:
                setImageResource(R.drawable.ic_repeat_selection);
                break;
            default:
                setImageResource(R.drawable.ic_repeat_off);
                break;
        }
    }

    public void setAvailableRepeatModes(EnumSet<RepeatMode> modes) {
        availableModes = modes;
    }

    public void setListener(RepeatModeListener listener) {
        this.listener = listener;
    }

    public void setIconColor(int color) {
        setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    private void nextMode() {
        RepeatMode[] modes = RepeatMode.values();
        int i = repeatMode.ordinal();
        do {
            // Wraps round the enum and stops at the first allowed mode or on getting back to the
            // current one. With values A, B, C, current A and only C allowed, it skips B and lands
            // on C; with none allowed it returns to A.
            i = (i + 1) % modes.length;
        } while (!availableModes.contains(modes[i]) && modes[i] != repeatMode);
        setRepeatMode(modes[i]);
        // The listener is told even when the loop came back to the same mode.
        if (listener != null) {
            listener.onRepeatModeChanged(modes[i]);
        }
    }
}
