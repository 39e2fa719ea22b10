/*
 * add writes each mark to the local table through keep and, for a signed-in user, sends a copy to
 * the sync store. restore brings the user's copies back through keep, and load reads one chapter's
 * marks from the table. open creates the table on first use, so any method may be called first.
 * Colour 0 stands for a bookmark and any other number for a highlight, locally and in the sync
 * keys.
 */
package app.bookmark;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.HashMap;
import java.util.Map;

import app.common.Database;
import app.sync.ItemCallback;
import app.sync.SyncDatabaseHolder;
import app.sync.UserRecord;
import app.sync.UserRecordList;

/**
 * The user's marks of verses (bookmarks, highlights with their colour, notes), kept in the app's
 * database in the table "annotations"; for a signed-in user each mark is also kept in the sync
 * store under the users path, "<users path><user>/annotations", and read back from there when the
 * user signs in.
 */
public class AnnotationStore {

	private static final String TABLE = "annotations";

	private final Database database;
	private final SyncDatabaseHolder sync;
	private final String usersPath;
	/**
	 * Per instance: the first open of each store runs CREATE TABLE IF NOT EXISTS, and later calls
	 * skip it.
	 */
	private boolean tableReady = false;

	public AnnotationStore(Database database, SyncDatabaseHolder sync, String usersPath) {
		this.database = database;
		this.sync = sync;
		this.usersPath = usersPath;
	}

	private String syncPath() {
		// usersPath is used as a plain prefix, so it must end with its own separator before the
		// user name.
		return usersPath + sync.getUserName() + "/" + TABLE;
	}

	private static String syncKey(String collectionId, String bookId, int chapter, String verse) {
		// Collection "C", book "JHN", chapter 3 and verse "16" give "C-JHN-3-16".
		return collectionId + "-" + bookId + "-" + chapter + "-" + verse;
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
	 * Keeps the mark of a verse of a chapter of a collection's book; a verse keeps one highlight and
	 * one bookmark, the latest of each.
	 */
	public void add(String collectionId, String bookId, int chapter, Bookmark mark) {
		keep(collectionId, bookId, chapter, mark.getVerse(), mark.getColorIndex());
		if (sync.isSignedIn()) {
			Map<String, Object> item = new HashMap<>();
			item.put("collection", collectionId);
			item.put("book", bookId);
			item.put("chapter", chapter);
			item.put("verse", mark.getVerse());
			item.put("color", mark.getColorIndex());
			// A bookmark's key gets "-bookmark" added ("C-JHN-3-16-bookmark"), so a verse's
			// bookmark and its highlight are separate sync items.
			sync.queryItems(syncPath(), syncKey(collectionId, bookId, chapter, mark.getVerse()) + (mark.getColorIndex() == 0 ? "-bookmark" : ""), item, null);
		}
	}

	private void keep(String collectionId, String bookId, int chapter, String verse, int color) {
		SQLiteDatabase db = open();
		// Deleting the existing row of the same kind first (color 0 or nonzero) leaves at most one
		// of each per verse; a new highlight colour leaves the bookmark alone.
		db.delete(TABLE, "collection = ? AND book = ? AND chapter = ? AND verse = ? AND " + (color == 0 ? "color = 0" : "color <> 0"),
				new String[] { collectionId, bookId, String.valueOf(chapter), verse });
		ContentValues values = new ContentValues();
		values.put("collection", collectionId);
		values.put("book", bookId);
		values.put("chapter", chapter);
		values.put("verse", verse);
		values.put("color", color);
		// The fresh insert gets a new rowid, so load lists a changed mark after older ones.
		db.insert(TABLE, null, values);
	}

	/**
	 * Reads the signed-in user's marks from the sync store into this device's table.
	 */
	public void restore() {
		if (sync.isSignedIn()) {
			// Results arrive through onItems; single onItem events are ignored.
			sync.readItems(syncPath(), "collection", "", "\uf8ff", true, new ItemCallback() {
				@Override
				public void onItem(String action, String jsonValue) {
				}

				@Override
				public void onItems(UserRecordList list) {
					for (Object record : list) {
						Map item = ((UserRecord) record).getItems();
						// Numbers are read through Number, so any numeric type in the record
						// works; keep is called rather than add, so restored marks are not sent
						// back to the sync store.
						keep((String) item.get("collection"), (String) item.get("book"), ((Number) item.get("chapter")).intValue(),
								(String) item.get("verse"), ((Number) item.get("color")).intValue());
					}
				}
			});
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
	 * Forgets the highlight of a verse of a chapter of a collection's book, and for a signed-in
	 * user in the sync store.
	 */
	public void remove(String collectionId, String bookId, int chapter, String verse) {
		// Only the highlight row is deleted and the bookmark stays; the sync key without the
		// suffix is likewise the highlight's.
		open().delete(TABLE, "collection = ? AND book = ? AND chapter = ? AND verse = ? AND color <> 0",
				new String[] { collectionId, bookId, String.valueOf(chapter), verse });
		if (sync.isSignedIn()) {
			sync.getDatabase().deleteItem(syncPath(), syncKey(collectionId, bookId, chapter, verse), null);
		}
	}
}
