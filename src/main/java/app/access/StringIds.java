package app.access;

import app.R;

/**
 * Drawable ids of the access screens and the toolbar, by the names the code uses.
 */
public class StringIds {
	public static final int ic_back = R.drawable.ic_back;
	public static final int ic_back_rtl = R.drawable.ic_back_rtl;
	public static final int ic_close = R.drawable.ic_close;
}
