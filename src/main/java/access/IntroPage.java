package access;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * SQLite checks of the app's database.
 */
public class IntroPage {

	/**
	 * True when the database has a table of that name.
	 */
	public static boolean tableExists(SQLiteDatabase db, String table) {
		try (Cursor cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name = ?",
				new String[] {table})) {
			return cursor.moveToFirst();
		}
	}
}
