package app.main;

import app.R;

/**
 * Layout ids of the reader screen's views that are inflated on their own.
 */
public class LayoutIds {
	public static final int seekBar = R.layout.audio_seek_bar;
	public static final int searchFragment = R.layout.fragment_search;
}
