/*
 * Stores reading-plan state, setup values and completed entries in three SQLite tables, and reads
 * them back into the plans held by the navigator's highlights collection. The writes go through
 * savePlanState, savePlanSetup and saveCompletedItem; each first creates any missing table and
 * returns false only when the database work throws. plan_state gets a row per change, not one per
 * plan; loadPlans replays those rows, then loads setup and progress for the plans that come out
 * started. Stopping or completing a plan deletes its setup and progress rows. The database handle
 * comes from the application's data store on first use and is kept.
 */
package app.plans;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import core.SettingEntry;

import access.IntroPage;

import app.bible.navigation.BibleNavigator;

import app.access.AccessApp;
import main.DataStore;

import app.plan.view.Day;
import app.plan.view.Plan;
import app.plan.view.PlanEntry;
import app.plan.view.PlanState;
import app.plan.view.PlanType;

import java.util.Date;

import util.Clock;

/** Saves information about plan states, setup and progress to a database */
public class PlanDatabase {
    private final Context appContext;
    private final BibleNavigator appState;
    private SQLiteDatabase db;

    /**
     * Keeps the application context, which getStore casts to AccessApp, rather than the activity.
     */
    public PlanDatabase(Context activity, BibleNavigator appState) {
        this.appContext = activity.getApplicationContext();
        this.appState=appState;
    }
    /** Completes a plan item */
    public boolean completeItem(PlanState planState) {
        // Takes the plan, day and entry from the state and returns what saveCompletedItem returns.
        return saveCompletedItem(planState.getPlan(), planState.getDay(), planState.getResult());
    }
    /** Loads existing data from the database for all plans */
    public void loadPlans() {
        // Runs only when the highlights collection is marked stale. The order matters: loadStates
        // sets each plan's state, and loadSetup and loadProgress then act only on started plans.
        if(getAppState().getHighlights().isStale()) {
            try {
                SQLiteDatabase db=getDb();
                if (db!=null) {
                    loadStates(db);
                    loadSetup(db);
                    loadProgress(db);
                }
            }
            catch(Exception exception){
                Log.e("Plans", "Failed to read plans from database: " + (exception.getMessage() != null ? exception.getMessage() : ""));
            }
            // The flag is cleared even after a failure, so a failed read is not retried until the
            // collection is marked stale again.
            getAppState().getHighlights().setStale(false);
        }
    }
    /** Tells the database that the specified plan is started */
    public void startPlan(Plan plan) {
        // The state is saved before the setup. stopPlan saves no setup, because savePlanState
        // deletes the setup and progress rows of a stopped plan.
        plan.setState(PlanType.STARTED);
        plan.refresh();
        savePlanState(plan);
        savePlanSetup(plan);
    }
    /** Tells the database that the specified plan is stopped */
    public void stopPlan(Plan plan) {
        plan.setState(PlanType.STOPPED);
        plan.refresh();
        savePlanState(plan);
    }
    /** Saves a plan entry as completed to the database */
    public boolean saveCompletedItem(Plan plan, Day day, PlanEntry planEntry) {
        boolean result=true;
        // Missing arguments or a collapsed entry skip all work and still return true.
        if (plan!=null && day != null && planEntry != null && !planEntry.isCollapsed()) {
            if (!plan.isStarted()) {
                plan.setState(PlanType.STARTED);
                savePlanState(plan);
            }
            // The entry is flagged in memory before any database write, so it stays flagged for
            // the session even when the insert fails.
            planEntry.setFlagged(true);
            // A plan without a schedule is marked completed instead of having the entry recorded;
            // savePlanState then removes its setup and progress rows.
            if(plan.getSchedule()==null) {
                plan.setState(PlanType.COMPLETED);
                savePlanState(plan);
            }
            else {
                // The row stores the day number and the entry's position within that day, which
                // loadProgress uses to find the entry again. Completing the same entry twice adds
                // a second row, and loading only flags the entry again.
                int index = day.getEntries().indexOf(planEntry);
                Log.i("Plans", "Plan Database - Item Completed: " + plan.getId() + " Day " + day.getDayNumber() + " Item " + index);
                try {
                    SQLiteDatabase db = getDb();
                    if (db != null) {
                        createTables(db);
                        ContentValues insertValues = new ContentValues();
                        insertValues.put("plan_id", plan.getId());
                        insertValues.put("day", day.getDayNumber());
                        insertValues.put("item_index", day.getEntries().indexOf(planEntry));
                        insertValues.put("date", getNowText());
                        db.insert("plan_progress", null, insertValues);
                    }
                } catch (Exception exception) {
                    result = false;
                    Log.e("Plans", "Failed to save plan item to database: " + (exception.getMessage() != null ? exception.getMessage() : ""));
                }
            }
        }
        return result;
    }
    /** Saves the setup information of a plan to the database */
    public boolean savePlanSetup(Plan plan) {
        boolean result=true;
        if (plan != null) {
            String id = plan.getId();
            Log.i("Plans","Saving to Plan Setup Database: " + id);
            try {
                SQLiteDatabase db = getDb();
                if (db != null) {
                    createTables(db);
                    // The delete and inserts form one transaction, so a plan's setup is replaced
                    // as a whole. If an insert throws, the transaction is ended without being
                    // marked successful, so the earlier setup is kept.
                    db.beginTransaction();
                    try {
                    db.execSQL("DELETE FROM plan_setup WHERE plan_id = ?", new Object[] {id});

                    // Each config entry becomes one row keyed by plan id and feature.
                    for (SettingEntry entry : (Iterable<SettingEntry>) plan.getConfig()) {
                        String feature = entry.getKey();
                        String value = entry.getValue();
                        ContentValues insertValues = new ContentValues();
                        insertValues.put("plan_id", id);
                        insertValues.put("feature", feature);
                        insertValues.put("value", value);
                        db.insert("plan_setup", null, insertValues);
                    }

                    db.setTransactionSuccessful();
                    } finally {
                        db.endTransaction();
                    }

                }
            } catch (Exception exception) {
                result = false;
                Log.e("Plans", "Failed to save plan setup to database: " + (exception.getMessage() != null ? exception.getMessage() : ""));
            }
        }
        return result;
    }
    /** Saves the state of a plan to the database */
    public boolean savePlanState(Plan plan) {
        boolean result=true;
        if (plan != null) {
            Log.i("Plans","Saving to Plan Database: " + plan.getId() + " State: " + plan.getState().getCode());
            // The in-memory state date is set before the write, so it changes even when the insert
            // fails.
            plan.setStateDate(Clock.now());
            try {
                SQLiteDatabase db = getDb();
                if (db != null) {
                    createTables(db);
                    ContentValues insertValues = new ContentValues();
                    insertValues.put("plan_id", plan.getId());
                    insertValues.put("state", plan.getState().getCode());
                    insertValues.put("date", formatDate(plan.getStateDate()));
                    // Each call appends a row, and the plan's earlier state rows stay in the
                    // table.
                    db.insert("plan_state", null, insertValues);
                    // Stopped and completed plans lose their progress and setup rows, so a plan
                    // that is started again begins with no completed entries.
                    if (plan.getState()==PlanType.STOPPED || plan.getState()==PlanType.COMPLETED) {
                        deleteProgress(plan);
                        deleteSetup(plan);
                    }
                }
            } catch (Exception exception) {
                result = false;
                Log.e("Plans","Failed to save plan state to database: " + (exception.getMessage()!=null? exception.getMessage(): ""));
            }
        }
        return result;
    }
    /** Converts a date to text for use with the database */
    private String formatDate(Date date) {
        return Plan.getDateFormat().format(date);
    }
    /** Returns the text for the current date for use with the database */
    private String getNowText() {
        return formatDate(Clock.now());
    }
    /** Gets the app state */
    private BibleNavigator getAppState() {
        return appState;
    }
    /** Creates the database tables */
    private void createTables(SQLiteDatabase db) {
        // Each table is checked on its own, so a database that lacks only one of them gets only
        // that one created. It is called before each write, so writes also work on a database
        // where no plan table exists yet.
        if (!IntroPage.hasTable(db, "plan_state"))
            db.execSQL(stateTableSql());
        if (!IntroPage.hasTable(db,"plan_progress"))
            db.execSQL(progressTableSql());
        if (!IntroPage.hasTable(db, "plan_setup"))
            db.execSQL(setupTableSql());
    }
    /** Returns the SQL that creates the tracking table that saves the state of plans */
    private String stateTableSql() {
        return "CREATE TABLE plan_state (" +
                "    id INTEGER PRIMARY KEY, " +
                "    plan_id TEXT, " +
                "    state TEXT, " +
                "    date DATETIME);";
    }
    /** Returns the SQL that creates the tracking table that stores plan setup information */
    private String setupTableSql() {
        return "CREATE TABLE plan_setup (" +
                "    id INTEGER PRIMARY KEY, " +
                "    plan_id TEXT, " +
                "    feature TEXT, " +
                "    value TEXT);";
    }
    /** Returns the SQL that creates the tracking table that stores plan progress information */
    private String progressTableSql() {
        return "CREATE TABLE plan_progress (" +
                "    id INTEGER PRIMARY KEY, " +
                "    plan_id TEXT, " +
                "    day INTEGER, " +
                "    item_index INTEGER, " +
                "    date DATETIME);";
    }
    /** Gets the data store */
    private DataStore getStore() {
        return ((AccessApp) appContext).getStore();
    }
    /** Gets the database, obtaining it from the data store on first use */
    private SQLiteDatabase getDb() {
        // A null result from the store is not kept, so the next call asks the store again.
        if (db == null) {
            db = getStore().getDatabase();;
        }
        return db;
    }
    /** Loads information about whether each entry in a plan is completed */
    private void loadProgress(SQLiteDatabase db) {
        // initPlan runs for plans not yet loaded, so their days and entries exist before the
        // stored rows are mapped onto them.
        if(IntroPage.hasTable(db, "plan_progress")) {
            for(Plan plan : getAppState().getHighlights()) {
                if(plan.isStarted()) {
                    String id = plan.getId();
                    if (!plan.isLoaded()) {
                        getStore().initPlan(plan);
                    }
                    Cursor cursor = db.rawQuery("SELECT * FROM plan_progress WHERE plan_id = ?", new String[] {id});
                    // getCount guards the do-while, which would otherwise read a row from an empty
                    // result.
                    if (cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        do {
                            int dayIndex = cursor.getInt(cursor.getColumnIndexOrThrow("day"));
                            int entryIndex = cursor.getInt(cursor.getColumnIndexOrThrow("item_index"));
                            Day day = plan.getDay(dayIndex);
                            if (day != null) {
                                // An item_index outside the day's entries makes List.get throw;
                                // loadPlans catches it, and the rest of loadProgress is skipped. A
                                // row is ignored when getDay returns null.
                                PlanEntry entry = day.getEntries().get(entryIndex);
                                if (entry != null) {
                                    entry.setFlagged(true);
                                } 
                            }
                        } while (cursor.moveToNext());
                    }
                    cursor.close();
                }
            }
        }
    }
    /** Loads the information that was entered for each plan during setup */
    private void loadSetup(SQLiteDatabase db) {
        if(IntroPage.hasTable(db, "plan_setup")) {
            for(Plan plan : getAppState().getHighlights()) {
                if(plan.isStarted()) {
                    String id = plan.getId();
                    if (!plan.isLoaded()) {
                        getStore().initPlan(plan);
                    }
                    Cursor cursor = db.rawQuery("SELECT * FROM plan_setup WHERE plan_id = ?", new String[] {id});
                    if (cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        do {
                            String feature = cursor.getString(cursor.getColumnIndexOrThrow("feature"));
                            String value = cursor.getString(cursor.getColumnIndexOrThrow("value"));
                            // Each saved row is written back into the plan's config with one
                            // setValue call.
                            plan.getConfig().setValue(feature, value);
                        } while (cursor.moveToNext());
                    }
                    cursor.close();
                }
            }
        }
    }
    /** Loads the saved states of the plans */
    private void loadStates(SQLiteDatabase db) {
        if(IntroPage.hasTable(db, "plan_state")){
            // Rows are read in the order the query returns them, and each one overwrites the
            // plan's state and date, so the last row returned for a plan decides its state. Rows
            // whose id has no plan are skipped, and an unknown state code falls back to AVAILABLE.
            Cursor cursor = db.rawQuery("SELECT * FROM plan_state", null);
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                do {
                    String id = cursor.getString(cursor.getColumnIndexOrThrow("plan_id"));
                    String planState = cursor.getString(cursor.getColumnIndexOrThrow("state"));
                    String date = cursor.getString(cursor.getColumnIndexOrThrow("date"));
                    Plan plan = getAppState().getHighlights().getPlan(id);

                    if (plan != null) {
                        PlanType state = PlanType.fromCode(planState);
                        if (state==null) {
                            state = PlanType.AVAILABLE;
                        }
                        plan.setState(state);
                        plan.setStateDateText(date);
                    }
                }
                while(cursor.moveToNext());
            }
            cursor.close();
        }
    }
    /** Deletes the progress information for the specified plan from the database */
    private void deleteProgress(Plan plan) {
        SQLiteDatabase db=getDb();
        // The delete is skipped when the table does not exist.
        if (db!=null && IntroPage.hasTable(db, "plan_progress")) {
            db.execSQL("DELETE FROM plan_progress WHERE plan_id = ?", new Object[] {plan.getId()});
        }
    }
    /** Deletes the setup information for the specified plan from the database */
    private void deleteSetup(Plan plan) {
        SQLiteDatabase db=getDb();
        if (db!=null && IntroPage.hasTable(db, "plan_setup")) {
            db.execSQL("DELETE FROM plan_setup WHERE plan_id = ?", new Object[] {plan.getId()});
        }
    }
}
