/*
 * Gives the reading plans the app's writable database and loads a plan's content from its file.
 * initPlan joins the plans folder with the plan's file name and asks the storage helper for the
 * file's lines. It then passes those lines to a new PlanReader, which fills the plan.
 */
package main;

import android.database.sqlite.SQLiteDatabase;

import app.access.AccessApp;
import app.plan.view.Plan;
import app.plan.view.PlanReader;
import app.settings2.AssetReader;

import java.util.List;

import storage.PathUtils;

/**
 * The app's stored data that the reading plans use: the SQLite database and the plan files. A plan
 * file is the asset "plans/<file name>", named by the plan's filename element in the app
 * definition; a name without an extension is read as an encoded asset.
 */
public class DataStore {

	private static final String PLANS_FOLDER = "plans";

	private final AccessApp app;

	public DataStore(AccessApp app) {
		this.app = app;
	}

	/**
	 * The app's database, opened for writing.
	 */
	public SQLiteDatabase getDatabase() {
		// Asks the app's database helper each time, rather than keeping the database in a field.
		return app.getDatabase().getWritableDatabase();
	}

	/**
	 * Reads the plan's days and texts from its plan file; a plan without a file, or whose file
	 * cannot be read, stays unloaded.
	 */
	public void initPlan(Plan plan) {
		String fileName = plan.getFileName();
		if (fileName != null) {
			List lines = app.getStorageHelper().loadFileLines(PathUtils.join(PLANS_FOLDER, fileName),
					AssetReader.hasNoExtension(fileName));
			// A null result means the file could not be loaded, and the plan is left as it was.
			if (lines != null) {
				new PlanReader(app.getAppHost()).parseLines(plan, lines);
			}
		}
	}
}
