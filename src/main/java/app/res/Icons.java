/*
 * The audio bar's play, pause and repeat icons as drawable resource ids.
 */
package app.res;

import app.R;

/**
 * The icons of the audio bar.
 */
public class Icons {
    public static final int play = R.drawable.ic_play_audio;
    public static final int pause = R.drawable.ic_pause;
    public static final int repeat = R.drawable.ic_repeat_on;
}
