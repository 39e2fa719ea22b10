/*
 * Tells whether the SQLite database has a table of the given name, asking sqlite_master with the
 * name bound as a query argument.
 */
package access;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Checks on the tables of the app's SQLite database.
 */
public class IntroPage {

	/**
	 * True when the database has a table of the given name.
	 */
	public static boolean hasTable(SQLiteDatabase db, String name) {
		Cursor cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name = ?",
				new String[] {name});
		try {
			// The cursor holds a row only when the table exists.
			return cursor.moveToFirst();
		} finally {
			cursor.close();
		}
	}
}
