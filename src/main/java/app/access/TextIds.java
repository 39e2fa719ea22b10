/*
 * Gives the drawer open and close string ids the names the main activity uses.
 */
package app.access;

import app.R;

/**
 * String ids of the main activity, by the names the code uses.
 */
public class TextIds {
	public static final int drawer_open = R.string.drawer_open;
	public static final int drawer_close = R.string.drawer_close;
}
