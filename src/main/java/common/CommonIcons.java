/*
 * Gathers shared icon resource ids so screens can use one constant instead of naming R directly.
 */
package common;

import app.R;

/**
 * Icons that several screens share.
 */
public class CommonIcons {
    public static final int ic_audio = R.drawable.ic_play_audio;
    public static final int ic_copy = R.drawable.ic_copy;
    public static final int ic_share = R.drawable.ic_share_text;
}
