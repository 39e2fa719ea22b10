package app.main;

import app.R;

/**
 * View ids that the reader screens look up in their layouts.
 */
public class ViewIds {
	public static final int contents_layout = R.id.contents_layout;
	public static final int bottom_navigation_layout = R.id.bottom_navigation_layout;
	public static final int listView = R.id.listView;
}
