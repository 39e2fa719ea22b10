/*
 * Copies view ids from the generated R class into fields with shorter names, so screen code refers
 * to ViewIds rather than R directly. Each field holds exactly one R.id value, and no logic is
 * involved.
 */
package app.main;

import app.R;

/**
 * View ids that the reader screens look up in their layouts.
 */
public class ViewIds {
	/**
	 * These three fields keep the names of their layout ids.
	 */
	public static final int contents_layout = R.id.contents_layout;
	public static final int bottom_navigation_layout = R.id.bottom_navigation_layout;
	public static final int listView = R.id.listView;
	// Search screen
	public static final int viewSwitcher = R.id.search_view_switcher;
	/**
	 * The search-screen fields drop the search_ prefix, and some take other names: viewSwitcher is
	 * search_view_switcher, and wholeWordsCheck is search_whole_words.
	 */
	public static final int entryLayout = R.id.search_entry_layout;
	public static final int searchEntry = R.id.search_entry;
	public static final int searchButton = R.id.search_button;
	public static final int wholeWordsCheck = R.id.search_whole_words;
	public static final int accentsCheck = R.id.search_accents;
	public static final int inputButtons = R.id.search_input_buttons;
	public static final int actionBar = R.id.search_action_bar;
	public static final int infoTitle = R.id.search_info_title;
	public static final int infoCount = R.id.search_info_count;
	public static final int infoPanel = R.id.search_info_panel;
	public static final int progressBar = R.id.search_progress_bar;
	public static final int progressLabel = R.id.search_progress_label;
	public static final int cancelButton = R.id.search_cancel_button;
	public static final int webViewLayout = R.id.search_web_view_layout;
}
