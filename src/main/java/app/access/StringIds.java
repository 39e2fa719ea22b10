/*
 * Gives drawable ids, and one colour id, the names the screens use. Several names alias the same
 * resource, so changing one resource changes every alias.
 */
package app.access;

import app.R;

/**
 * Drawable ids of the access screens and the toolbar, by the names the code uses.
 */
public class StringIds {
	/**
	 * ic_back and back refer to the same drawable, as do ic_close and close.
	 */
	public static final int ic_back = R.drawable.ic_back;
	public static final int ic_back_rtl = R.drawable.ic_back_rtl;
	public static final int ic_close = R.drawable.ic_close;
	public static final int MULTI_PANE = R.drawable.ic_multi_pane;
	/**
	 * NEXT and next share one drawable, as do PREVIOUS and previous.
	 */
	public static final int NEXT = R.drawable.ic_next;
	public static final int PREVIOUS = R.drawable.ic_previous;
	public static final int SINGLE_PANE = R.drawable.ic_single_pane;
	public static final int back = R.drawable.ic_back;
	public static final int bookmark = R.drawable.ic_bookmark;
	public static final int close = R.drawable.ic_close;
	public static final int done = R.drawable.ic_done;
	public static final int highlight = R.drawable.ic_highlight;
	public static final int ic_bar_close = R.drawable.ic_bar_close;
	/**
	 * ic_notes and notes share a drawable, and ic_text_on_image and textOnImage share another.
	 */
	public static final int ic_notes = R.drawable.ic_notes;
	public static final int ic_text_on_image = R.drawable.ic_text_on_image;
	public static final int next = R.drawable.ic_next;
	public static final int notes = R.drawable.ic_notes;
	public static final int playAudio = R.drawable.ic_play_audio;
	public static final int previous = R.drawable.ic_previous;
	public static final int repeatOff = R.drawable.ic_repeat_off;
	public static final int repeatOn = R.drawable.ic_repeat_on;
	public static final int repeatSelection = R.drawable.ic_repeat_selection;
	public static final int rewind = R.drawable.ic_rewind;
	public static final int shareAudio = R.drawable.ic_share_audio;
	public static final int shareText = R.drawable.ic_share_text;
	public static final int shareTextFormatted = R.drawable.ic_share_text_formatted;
	public static final int shareVideo = R.drawable.ic_share_video;
	public static final int skip = R.drawable.ic_skip;
	public static final int textOnImage = R.drawable.ic_text_on_image;
	/**
	 * volume is the last drawable; the field after it holds a colour id, not a drawable.
	 */
	public static final int volume = R.drawable.ic_volume;
	// Colour of the search entry's paste item
	public static final int paste = R.color.search_paste;
}
