/*
 * Gives the date format used for the date and time text in the database.
 */
package format;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Dates as the app's database keeps them.
 */
public class Bookmark {

	/**
	 * The SQLite date and time format, "yyyy-MM-dd HH:mm:ss".
	 */
	public static DateFormat getDateFormat() {
		// Returns a new instance on each call, since SimpleDateFormat is not thread-safe;
		// Locale.US keeps the digits ASCII.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
	}
}
