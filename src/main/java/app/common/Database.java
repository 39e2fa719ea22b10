/*
 * SQLiteOpenHelper at version 1 with the default cursor factory; it creates no tables, so each
 * user such as AnnotationStore creates its own before first use.
 */
package app.common;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's SQLite database (the file named by the app definition's database-filename). Its
 * tables are created by the parts that use them.
 */
public class Database extends SQLiteOpenHelper {

    private static final int VERSION = 1;

    public Database(Context context, String fileName) {
        super(context, fileName, null, VERSION);
    }

    /**
     * Both callbacks are empty, so raising VERSION would change no table here.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // No tables of its own
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // No tables of its own
    }
}
