/*
 * Gathers layout resource ids under constant names, so other code refers to them here and not to
 * R.layout.
 */
package app.main;

import app.R;

/**
 * Layout ids of the reader screen's views that are inflated on their own.
 */
public class LayoutIds {
	public static final int seekBar = R.layout.audio_seek_bar;
	public static final int searchFragment = R.layout.fragment_search;
	public static final int contents_fragment = R.layout.fragment_contents;
	public static final int songListFragment = R.layout.fragment_song_list;
	public static final int fragment_crop = R.layout.fragment_crop;
}
