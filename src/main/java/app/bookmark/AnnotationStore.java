package app.bookmark;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.HashMap;
import java.util.Map;

import app.common.Database;
import app.sync.SyncDatabaseHolder;

/**
 * The user's marks of verses (bookmarks, highlights with their colour, notes), kept in the app's
 * database in the table "annotations"; for a signed-in user each mark is also written to the
 * user's sync store under "<user>/annotations".
 */
public class AnnotationStore {

	private static final String TABLE = "annotations";

	private final Database database;
	private final SyncDatabaseHolder sync;
	private boolean tableReady = false;

	public AnnotationStore(Database database, SyncDatabaseHolder sync) {
		this.database = database;
		this.sync = sync;
	}

	private SQLiteDatabase open() {
		SQLiteDatabase db = database.getWritableDatabase();
		if (!tableReady) {
			db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE
					+ " (collection TEXT NOT NULL, book TEXT NOT NULL, chapter INTEGER NOT NULL, verse TEXT NOT NULL, color INTEGER NOT NULL)");
			tableReady = true;
		}
		return db;
	}

	/**
	 * Keeps the mark of a verse of a chapter of a collection's book; a verse keeps one mark, the latest.
	 */
	public void add(String collectionId, String bookId, int chapter, Bookmark mark) {
		SQLiteDatabase db = open();
		db.delete(TABLE, "collection = ? AND book = ? AND chapter = ? AND verse = ?",
				new String[] { collectionId, bookId, String.valueOf(chapter), mark.getVerse() });
		ContentValues values = new ContentValues();
		values.put("collection", collectionId);
		values.put("book", bookId);
		values.put("chapter", chapter);
		values.put("verse", mark.getVerse());
		values.put("color", mark.getColorIndex());
		db.insert(TABLE, null, values);
		if (sync.isSignedIn()) {
			Map<String, Object> item = new HashMap<>();
			item.put("collection", collectionId);
			item.put("book", bookId);
			item.put("chapter", chapter);
			item.put("verse", mark.getVerse());
			item.put("color", mark.getColorIndex());
			sync.queryItems(sync.getUserName() + "/" + TABLE, collectionId + "-" + bookId + "-" + chapter + "-" + mark.getVerse(), item, null);
		}
	}

	/**
	 * The marks of a chapter, in the order they were made.
	 */
	public BookmarkList load(String collectionId, String bookId, int chapter) {
		BookmarkList marks = new BookmarkList();
		try (Cursor cursor = open().query(TABLE, new String[] { "verse", "color" }, "collection = ? AND book = ? AND chapter = ?",
				new String[] { collectionId, bookId, String.valueOf(chapter) }, null, null, "rowid")) {
			while (cursor.moveToNext()) {
				marks.add(new Bookmark(cursor.getString(0), cursor.getInt(1)));
			}
		}
		return marks;
	}

	/**
	 * Forgets the mark of a verse of a chapter of a collection's book on this device.
	 */
	public void remove(String collectionId, String bookId, int chapter, String verse) {
		open().delete(TABLE, "collection = ? AND book = ? AND chapter = ? AND verse = ?",
				new String[] { collectionId, bookId, String.valueOf(chapter), verse });
	}
}
