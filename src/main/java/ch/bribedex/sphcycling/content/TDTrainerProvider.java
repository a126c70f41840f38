/*
 * Exposes fifteen SQLite tables of one local database through Android's ContentProvider interface,
 * each reachable by a collection URI and by a numeric single-row URI under the same authority.
 * Every public operation first checks that the caller runs in this app's own process, then maps
 * the URI to a UrlType through the matcher and picks the table by a switch. Writes run inside a
 * transaction on the shared db field and then notify the content resolver about the request URI.
 * Inserts pass through insertContentValues to one helper per table, which checks the required keys
 * and builds the new row's URI. The nested DatabaseHelper creates the schema and, on a version
 * change, copies every table aside, recreates it and copies the rows back, then resets related
 * preferences and preview files. All operations use the db field that onCreate opens; if opening
 * fails, that field stays null.
 */
package ch.bribedex.sphcycling.content;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Binder;
import android.os.Environment;
import android.text.TextUtils;

import ch.bribedex.sphcycling.Log;
import ch.bribedex.sphcycling.R;
import ch.bribedex.sphcycling.util.PrefUtils;

import java.io.File;

/**
 * A {@link ContentProvider} based on a simple sqlite database. The only benefit of using
 * a {@link ContentProvider} is that queries can be directly bound to a user interface
 * using a {@link CursorLoader}, which will automatically take care of querying the
 * database in a background thread, and update the user interface when the data changes.
 * If you don't need this feature, you are better off using an {@link SQLiteOpenHelper}
 * instead of this provided content provider.
 *
 * This class takes care of updating the sqlite database to a newer version by backing up
 * the current tables, recreating them and restoring the saved data into the new tables.
 */
public class TDTrainerProvider extends ContentProvider {

    /**
     * Log tag, evaluating to "SPH.TDTrainerProvider"; the nested DatabaseHelper logs its upgrade
     * steps under it as well.
     */
    private static final String TAG = "SPH." + TDTrainerProvider.class.getSimpleName();

    // Database-related attributes
    static final String DATABASE_NAME = "tdtrainer.db";
    /**
     * Schema version handed to SQLiteOpenHelper. Raising it makes the helper run onUpgrade on an
     * existing database the next time it is opened, which copies every table aside and rebuilds it
     * from the CREATE statements in DatabaseHelper.onCreate. A schema change there therefore needs
     * a higher number here, or existing installs keep their old tables.
     */
    public static final int DATABASE_VERSION = 79;

    // Defines the types of URLs that the Provider can handle
    enum UrlType {
        /**
         * One constant per table for the whole collection, plus one with the _ID suffix for a
         * single row addressed by its numeric id. The constructor registers each constant's
         * ordinal as its matcher code, and getUrlType turns a code back by indexing values(), so
         * the two directions agree whatever order the constants are in. A new constant needs its
         * own addURI call before any URI can reach it.
         */
        EQUIPMENTS, EQUIPMENTS_ID,
        TESTS, TESTS_ID,
        TESTSAMPLES, TESTSAMPLES_ID,
        PATHS, PATHS_ID,
        PATHPOINTS, PATHPOINTS_ID,
        SESSIONS, SESSIONS_ID,
        SESSIONSUBSESSIONS, SESSIONSUBSESSIONS_ID,
        SESSIONSAMPLES, SESSIONSAMPLES_ID,
        SESSIONMODELS, SESSIONMODELS_ID,
        SESSIONMODELSUBSESSIONS, SESSIONMODELSUBSESSIONS_ID,
        SESSIONSUBSESSIONMODELS, SESSIONSUBSESSIONMODELS_ID,
        STATISTICS, STATISTICS_ID,
        WEATHERFORECASTS, WEATHERFORECASTS_ID,
        CIRCUITLAPS, CIRCUITLAPS_ID,
        NEARBYUSERS, NEARBYUSERS_ID };

    // Defines the URI matcher
    private final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    // An SQLite database instance
    private SQLiteDatabase db;



    /**
     * Registers two patterns per table under the authority "ch.bribedex.sphcycling": the bare
     * table name, and the name followed by "#", which UriMatcher matches only against a segment
     * made of digits. The single-row branches of query and update depend on that digit-only rule
     * when they paste the second path segment into an _id clause. For example, the path paths/12
     * becomes "_id=12".
     */
    public TDTrainerProvider() {

        // Initializes the URL matcher with the available endpoints
        uriMatcher.addURI("ch.bribedex.sphcycling", "equipments", UrlType.EQUIPMENTS.ordinal());
        uriMatcher.addURI("ch.bribedex.sphcycling", "equipments/#", UrlType.EQUIPMENTS_ID.ordinal());
        uriMatcher.addURI("ch.bribedex.sphcycling", "tests", UrlType.TESTS.ordinal());
        uriMatcher.addURI("ch.bribedex.sphcycling", "tests/#", UrlType.TESTS_ID.ordinal());
        uriMatcher.addURI("ch.bribedex.sphcycling", "testsamples", UrlType.TESTSAMPLES.ordinal());
        uriMatcher.addURI("ch.bribedex.sphcycling", "testsamples/#", UrlType.TESTSAMPLES_ID.ordinal());
        uriMatcher.addURI("ch.bribedex.sphcycling", "paths", UrlType.PATHS.ordinal());
        uriMatcher.addURI("ch.bribedex.sphcycling", "paths/#", UrlType.PATHS_ID.ordinal());
        uriMatcher.addURI("ch.bribedex.sphcycling", "pathpoints", UrlType.PATHPOINTS.ordinal());
        uriMatcher.addURI("ch.bribedex.sphcycling", "pathpoints/#", UrlType.PATHPOINTS_ID.ordinal());
        uriMatcher.addURI("ch.bribedex.sphcycling", "sessions", UrlType.SESSIONS.ordinal());
        uriMatcher.addURI("ch.bribedex.sphcycling", "sessions/#", UrlType.SESSIONS_ID.ordinal());
        uriMatcher.addURI("ch.bribedex.sphcycling", "sessionsubsessions", UrlType.SESSIONSUBSESSIONS.ordinal());
        uriMatcher.addURI("ch.bribedex.sphcycling", "sessionsubsessions/#", UrlType.SESSIONSUBSESSIONS_ID.ordinal());
        uriMatcher.addURI("ch.bribedex.sphcycling", "sessionsamples", UrlType.SESSIONSAMPLES.ordinal());
        uriMatcher.addURI("ch.bribedex.sphcycling", "sessionsamples/#", UrlType.SESSIONSAMPLES_ID.ordinal());
        uriMatcher.addURI("ch.bribedex.sphcycling", "sessionmodels", UrlType.SESSIONMODELS.ordinal());
        uriMatcher.addURI("ch.bribedex.sphcycling", "sessionmodels/#", UrlType.SESSIONMODELS_ID.ordinal());
        uriMatcher.addURI("ch.bribedex.sphcycling", "sessionmodelsubsessions", UrlType.SESSIONMODELSUBSESSIONS.ordinal());
        uriMatcher.addURI("ch.bribedex.sphcycling", "sessionmodelsubsessions/#", UrlType.SESSIONMODELSUBSESSIONS_ID.ordinal());
        uriMatcher.addURI("ch.bribedex.sphcycling", "sessionsubsessionmodels", UrlType.SESSIONSUBSESSIONMODELS.ordinal());
        uriMatcher.addURI("ch.bribedex.sphcycling", "sessionsubsessionmodels/#", UrlType.SESSIONSUBSESSIONMODELS_ID.ordinal());
        uriMatcher.addURI("ch.bribedex.sphcycling", "statistics", UrlType.STATISTICS.ordinal());
        uriMatcher.addURI("ch.bribedex.sphcycling", "statistics/#", UrlType.STATISTICS_ID.ordinal());
        uriMatcher.addURI("ch.bribedex.sphcycling", "weatherforecasts", UrlType.WEATHERFORECASTS.ordinal());
        uriMatcher.addURI("ch.bribedex.sphcycling", "weatherforecasts/#", UrlType.WEATHERFORECASTS_ID.ordinal());
        uriMatcher.addURI("ch.bribedex.sphcycling", "circuitlaps", UrlType.CIRCUITLAPS.ordinal());
        uriMatcher.addURI("ch.bribedex.sphcycling", "circuitlaps/#", UrlType.CIRCUITLAPS_ID.ordinal());
        uriMatcher.addURI("ch.bribedex.sphcycling", "nearbyusers", UrlType.NEARBYUSERS.ordinal());
        uriMatcher.addURI("ch.bribedex.sphcycling", "nearbyusers/#", UrlType.NEARBYUSERS_ID.ordinal());

    }

    /**
     * Called by the system when the provider is created. It delegates to onCreate(Context) with
     * the provider's own context, and the boolean result tells the system whether the provider
     * loaded.
     */
    @Override
    public boolean onCreate() {
        return onCreate(getContext());
    }


    /**
     * Opens the writable database into the db field that every other operation uses, and reports
     * whether that worked. When canAccess is false, the database is not opened and false is
     * returned. getWritableDatabase is where DatabaseHelper.onCreate or onUpgrade runs, if the
     * file is new or its stored version differs from DATABASE_VERSION. An SQLiteException from
     * there is logged and leaves db null, so the method returns false.
     */
    boolean onCreate(Context context) {
        // Open the database as soon as the provider is created
        boolean success = false;
        if (canAccess()) {
            DatabaseHelper dbHelper = new DatabaseHelper(context);
            try {
                db = dbHelper.getWritableDatabase();
            } catch (SQLiteException e) {
                e.printStackTrace();
                Log.e(TAG, "Unable to open database for writing.");
            }
            // Success is judged by the field rather than by reaching the end of the try block,
            // because the catch path also falls through to this line.
            success = db != null;
        }

        return success;
    }

    /**
     * Deletes the rows matching where and whereArgs from the table behind a collection URI and
     * returns how many were removed. Item URIs such as sessions/7 have no case here and fall to
     * the IllegalArgumentException, so a single row is removed by passing "_id=?" as the where
     * clause with the id as its argument. A null where removes every row of the table, as
     * SQLiteDatabase.delete does. When canAccess is false, nothing is touched and 0 is returned.
     */
    @Override
    public int delete(Uri url, String where, String[] whereArgs) {
        int numDeleted = 0;

        if (canAccess()) {
            String table = null;
            boolean vacuum = false;

            // getUrlType indexes UrlType.values() with the matcher's code. A URI that matches no
            // pattern yields NO_MATCH (-1), and that index throws ArrayIndexOutOfBoundsException
            // before this switch is reached, so only recognised URIs arrive here.
            switch (getUrlType(url)) {
                case EQUIPMENTS:
                    table = "equipments";
                    break;
                case TESTS:
                    table = "tests";
                    break;
                case TESTSAMPLES:
                    table = "testsamples";
                    // The three per-sample tables, testsamples, pathpoints and sessionsamples,
                    // also ask for a VACUUM after the delete, so the database file is rebuilt
                    // without the freed pages. The other tables leave the freed space for SQLite
                    // to reuse.
                    vacuum = true;
                    break;
                case PATHS:
                    table = "paths";
                    break;
                case PATHPOINTS:
                    table = "pathpoints";
                    vacuum = true;
                    break;
                case SESSIONS:
                    table = "sessions";
                    break;
                case SESSIONSUBSESSIONS:
                    table = "sessionsubsessions";
                    break;
                case SESSIONSAMPLES:
                    table = "sessionsamples";
                    vacuum = true;
                    break;
                case SESSIONMODELS:
                    table = "sessionmodels";
                    break;
                case SESSIONMODELSUBSESSIONS:
                    table = "sessionmodelsubsessions";
                    break;
                case SESSIONSUBSESSIONMODELS:
                    table = "sessionsubsessionmodels";
                    break;
                case STATISTICS:
                    table = "statistics";
                    break;
                case WEATHERFORECASTS:
                    table = "weatherforecasts";
                    break;
                case CIRCUITLAPS:
                    table = "circuitlaps";
                    break;
                case NEARBYUSERS:
                    table = "nearbyusers";
                    break;
                // Single-row URIs such as equipments/5 land here, since delete has cases only for
                // collection URIs.
                default:
                    throw new IllegalArgumentException("Unknown URI: " + url);
            }
            // The delete runs in its own transaction. If db.delete throws,
            // setTransactionSuccessful is skipped and endTransaction in the finally block rolls
            // the change back before the exception leaves the method.
            try {
                db.beginTransaction();
                numDeleted = db.delete(table, where, whereArgs);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
            // Observers of the URI, including cursors that query registered with
            // setNotificationUri, are told after the commit. The notification is sent even when
            // numDeleted is 0.
            notifyAllListeners(url);
            if (vacuum) {
                Log.i(TAG, "Vacuuming the database.");
                // VACUUM runs only after endTransaction, because SQLite refuses to vacuum while a
                // transaction is open. Moving this call into the try block would make it fail.
                db.execSQL("VACUUM");
            }
        }

        return numDeleted;
    }


    /**
     * Returns the MIME type for a URI: a "vnd.tda.cursor.dir/..." type for a collection URI and a
     * "vnd.tda.cursor.item/..." type with the same suffix for its single-row form. For example,
     * equipments gives vnd.tda.cursor.dir/vnd.tda.equipment and equipments/3 gives
     * vnd.tda.cursor.item/vnd.tda.equipment. Callers in another process get null, because
     * canAccess fails for them.
     */
    @Override
    public String getType(Uri url) {
        String type = null;

        if (canAccess()) {
            switch (getUrlType(url)) {
                case EQUIPMENTS:
                    type = "vnd.tda.cursor.dir/vnd.tda.equipment";
                    break;
                case TESTS:
                    type = "vnd.tda.cursor.dir/vnd.tda.test";
                    break;
                case TESTSAMPLES:
                    type = "vnd.tda.cursor.dir/vnd.tda.testsample";
                    break;
                case PATHS:
                    type = "vnd.tda.cursor.dir/vnd.tda.path";
                    break;
                case PATHPOINTS:
                    type = "vnd.tda.cursor.dir/vnd.tda.pathpoint";
                    break;
                case SESSIONS:
                    type = "vnd.tda.cursor.dir/vnd.tda.session";
                    break;
                case SESSIONSUBSESSIONS:
                    type = "vnd.tda.cursor.dir/vnd.tda.sessionsubsession";
                    break;
                case SESSIONSAMPLES:
                    type = "vnd.tda.cursor.dir/vnd.tda.sessionsample";
                    break;
                case SESSIONMODELS:
                    type = "vnd.tda.cursor.dir/vnd.tda.sessionmodel";
                    break;
                case SESSIONMODELSUBSESSIONS:
                    type = "vnd.tda.cursor.dir/vnd.tda.sessionmodelsubsession";
                    break;
                case SESSIONSUBSESSIONMODELS:
                    type = "vnd.tda.cursor.dir/vnd.tda.sessionsubsessionmodel";
                    break;
                case STATISTICS:
                    type = "vnd.tda.cursor.dir/vnd.tda.statistic";
                    break;
                case WEATHERFORECASTS:
                    type = "vnd.tda.cursor.dir/vnd.tda.weatherforecasts";
                    break;
                case CIRCUITLAPS:
                    type = "vnd.tda.cursor.dir/vnd.tda.circuitlaps";
                    break;
                case NEARBYUSERS:
                    type = "vnd.tda.cursor.dir/vnd.tda.nearbyuser";
                    break;
                case EQUIPMENTS_ID:
                    type = "vnd.tda.cursor.item/vnd.tda.equipment";
                    break;
                case TESTS_ID:
                    type = "vnd.tda.cursor.item/vnd.tda.test";
                    break;
                case TESTSAMPLES_ID:
                    type = "vnd.tda.cursor.item/vnd.tda.testsample";
                    break;
                case PATHS_ID:
                    type = "vnd.tda.cursor.item/vnd.tda.path";
                    break;
                case PATHPOINTS_ID:
                    type = "vnd.tda.cursor.item/vnd.tda.pathpoint";
                    break;
                case SESSIONS_ID:
                    type = "vnd.tda.cursor.item/vnd.tda.session";
                    break;
                case SESSIONSUBSESSIONS_ID:
                    type = "vnd.tda.cursor.item/vnd.tda.sessionsubsession";
                    break;
                case SESSIONSAMPLES_ID:
                    type = "vnd.tda.cursor.item/vnd.tda.sessionsample";
                    break;
                case SESSIONMODELS_ID:
                    type = "vnd.tda.cursor.item/vnd.tda.sessionmodel";
                    break;
                case SESSIONMODELSUBSESSIONS_ID:
                    type = "vnd.tda.cursor.item/vnd.tda.sessionmodelsubsession";
                    break;
                case SESSIONSUBSESSIONMODELS_ID:
                    type = "vnd.tda.cursor.item/vnd.tda.sessionsubsessionmodel";
                    break;
                case STATISTICS_ID:
                    type = "vnd.tda.cursor.item/vnd.tda.statistic";
                    break;
                case WEATHERFORECASTS_ID:
                    type = "vnd.tda.cursor.item/vnd.tda.weatherforecasts";
                    break;
                case CIRCUITLAPS_ID:
                    type = "vnd.tda.cursor.item/vnd.tda.circuitlaps";
                    break;
                case NEARBYUSERS_ID:
                    type = "vnd.tda.cursor.item/vnd.tda.nearbyuser";
                    break;
                // Each of the thirty UrlType constants has a case above, so this branch is reached
                // only if a constant is added without one.
                default:
                    throw new IllegalArgumentException("Unknown URI: " + url);
            }
        }

        return type;
    }

    /**
     * Inserts one row through the per-table helper and returns the new row's URI, or null when
     * canAccess is false. The helper runs inside a transaction begun here. A missing required key
     * (IllegalArgumentException) or a failed insert (SQLiteException) therefore rolls back and
     * propagates to the caller instead of returning null. Only collection URIs are accepted; an
     * item URI such as tests/4 reaches the default branch of insertContentValues.
     */
    @Override
    public Uri insert(Uri url, ContentValues values) {
        Uri newUrl = null;

        if (canAccess()) {
            // A null values map is replaced by an empty one so the helpers can call containsKey on
            // it. Each helper requires at least one key, so such a call still ends in
            // IllegalArgumentException.
            if (values == null) {
                values = new ContentValues();
            }

            try {
                db.beginTransaction();
                newUrl = insertContentValues(url, getUrlType(url), values);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }

        return newUrl;
    }

    /**
     * Inserts every element of valuesBulk into the table of a collection URI inside one
     * transaction, and returns the array length on success. Either all rows land or none do. The
     * first element that fails validation or insertion throws out of the loop, the transaction is
     * never marked successful, and endTransaction rolls back the rows already written. An empty
     * array commits nothing and returns 0; with canAccess false nothing runs and 0 is returned.
     */
    @Override
    public int bulkInsert(Uri url, ContentValues[] valuesBulk) {
        int numberInserted = 0;

        if (canAccess()) {
            try {
                db.beginTransaction();
                // The URI is matched once for the whole batch, since every element goes to the
                // same table.
                UrlType urlType = getUrlType(url);
                // The loop counter doubles as the return value: after the last pass it equals
                // valuesBulk.length, for example 3 for an array of three maps.
                for (numberInserted = 0; numberInserted < valuesBulk.length; numberInserted++) {
                    ContentValues values = valuesBulk[numberInserted];
                    if (values == null) {
                        values = new ContentValues();
                    }
                    // Each helper call sends its own change notification for url, so a batch of N
                    // rows produces N notifications for the same URI.
                    insertContentValues(url, urlType, values);
                }
                // The batch is marked for commit only after every element has been inserted.
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }

        return numberInserted;
    }

    /**
     * Builds a SELECT for the table behind the URI and returns its cursor, or null when canAccess
     * is false. For a collection URI the caller's sort order is used, falling back to ascending
     * "_id" when it is null. For a single-row URI the sort argument is not applied, which cannot
     * change the result, since _id is the primary key and matches at most one row.
     * SQLiteQueryBuilder ANDs the caller's selection with any appended _id condition.
     */
    @Override
    public Cursor query(Uri url, String[] projection, String selection, String[] selectionArgs,
            String sort) {
        Cursor cursor = null;

        if (canAccess()) {
            SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
            String defaultSort = null;

            switch (getUrlType(url)) {
                case EQUIPMENTS:
                    queryBuilder.setTables("equipments");
                    // A given sort wins, for example "timestamp DESC"; otherwise rows come back in
                    // _id order.
                    defaultSort = (sort != null) ? sort : "_id";
                    break;
                case TESTS:
                    queryBuilder.setTables("tests");
                    defaultSort = (sort != null) ? sort : "_id";
                    break;
                case TESTSAMPLES:
                    queryBuilder.setTables("testsamples");
                    defaultSort = (sort != null) ? sort : "_id";
                    break;
                case PATHS:
                    queryBuilder.setTables("paths");
                    defaultSort = (sort != null) ? sort : "_id";
                    break;
                case PATHPOINTS:
                    queryBuilder.setTables("pathpoints");
                    defaultSort = (sort != null) ? sort : "_id";
                    break;
                case SESSIONS:
                    queryBuilder.setTables("sessions");
                    defaultSort = (sort != null) ? sort : "_id";
                    break;
                case SESSIONSUBSESSIONS:
                    queryBuilder.setTables("sessionsubsessions");
                    defaultSort = (sort != null) ? sort : "_id";
                    break;
                case SESSIONSAMPLES:
                    queryBuilder.setTables("sessionsamples");
                    defaultSort = (sort != null) ? sort : "_id";
                    break;
                case SESSIONMODELS:
                    queryBuilder.setTables("sessionmodels");
                    defaultSort = (sort != null) ? sort : "_id";
                    break;
                case SESSIONMODELSUBSESSIONS:
                    queryBuilder.setTables("sessionmodelsubsessions");
                    defaultSort = (sort != null) ? sort : "_id";
                    break;
                case SESSIONSUBSESSIONMODELS:
                    queryBuilder.setTables("sessionsubsessionmodels");
                    defaultSort = (sort != null) ? sort : "_id";
                    break;
                case STATISTICS:
                    queryBuilder.setTables("statistics");
                    defaultSort = (sort != null) ? sort : "_id";
                    break;
                case WEATHERFORECASTS:
                    queryBuilder.setTables("weatherforecasts");
                    defaultSort = (sort != null) ? sort : "_id";
                    break;
                case CIRCUITLAPS:
                    queryBuilder.setTables("circuitlaps");
                    defaultSort = (sort != null) ? sort : "_id";
                    break;
                case NEARBYUSERS:
                    queryBuilder.setTables("nearbyusers");
                    defaultSort = (sort != null) ? sort : "_id";
                    break;
                case EQUIPMENTS_ID:
                    queryBuilder.setTables("equipments");
                    // The second path segment is the id: equipments/42 has the segments
                    // [equipments, 42] and adds "_id=42". The "#" pattern registered in the
                    // constructor admits only digits there, and the value is concatenated into the
                    // clause rather than bound as an argument.
                    queryBuilder.appendWhere("_id=" + url.getPathSegments().get(1));
                    break;
                case TESTS_ID:
                    queryBuilder.setTables("tests");
                    queryBuilder.appendWhere("_id=" + url.getPathSegments().get(1));
                    break;
                case TESTSAMPLES_ID:
                    queryBuilder.setTables("testsamples");
                    queryBuilder.appendWhere("_id=" + url.getPathSegments().get(1));
                    break;
                case PATHS_ID:
                    queryBuilder.setTables("paths");
                    queryBuilder.appendWhere("_id=" + url.getPathSegments().get(1));
                    break;
                case PATHPOINTS_ID:
                    queryBuilder.setTables("pathpoints");
                    queryBuilder.appendWhere("_id=" + url.getPathSegments().get(1));
                    break;
                case SESSIONS_ID:
                    queryBuilder.setTables("sessions");
                    queryBuilder.appendWhere("_id=" + url.getPathSegments().get(1));
                    break;
                case SESSIONSUBSESSIONS_ID:
                    queryBuilder.setTables("sessionsubsessions");
                    queryBuilder.appendWhere("_id=" + url.getPathSegments().get(1));
                    break;
                case SESSIONSAMPLES_ID:
                    queryBuilder.setTables("sessionsamples");
                    queryBuilder.appendWhere("_id=" + url.getPathSegments().get(1));
                    break;
                case SESSIONMODELS_ID:
                    queryBuilder.setTables("sessionmodels");
                    queryBuilder.appendWhere("_id=" + url.getPathSegments().get(1));
                    break;
                case SESSIONMODELSUBSESSIONS_ID:
                    queryBuilder.setTables("sessionmodelsubsessions");
                    queryBuilder.appendWhere("_id=" + url.getPathSegments().get(1));
                    break;
                case SESSIONSUBSESSIONMODELS_ID:
                    queryBuilder.setTables("sessionsubsessionmodels");
                    queryBuilder.appendWhere("_id=" + url.getPathSegments().get(1));
                    break;
                case STATISTICS_ID:
                    queryBuilder.setTables("statistics");
                    queryBuilder.appendWhere("_id=" + url.getPathSegments().get(1));
                    break;
                case WEATHERFORECASTS_ID:
                    queryBuilder.setTables("weatherforecasts");
                    queryBuilder.appendWhere("_id=" + url.getPathSegments().get(1));
                    break;
                case CIRCUITLAPS_ID:
                    queryBuilder.setTables("circuitlaps");
                    queryBuilder.appendWhere("_id=" + url.getPathSegments().get(1));
                    break;
                case NEARBYUSERS_ID:
                    queryBuilder.setTables("nearbyusers");
                    queryBuilder.appendWhere("_id=" + url.getPathSegments().get(1));
                    break;
                default:
                    throw new IllegalArgumentException("Unknown url " + url);
            }

            // groupBy and having are null. The sort is whatever the switch chose, which stays null
            // for single-row URIs.
            cursor = queryBuilder.query(db, projection, selection, selectionArgs, null, null,
                                        defaultSort);
            // Registering the request URI as the notification URI lets the change notifications
            // that insert, update and delete send for that URI reach observers of this cursor,
            // such as a CursorLoader, which then reloads.
            cursor.setNotificationUri(getContext().getContentResolver(), url);
        }

        return cursor;
    }

    /**
     * Applies values to rows of the table behind the URI and returns how many rows changed, or 0
     * when canAccess is false. Collection URIs pass the caller's where clause through unchanged,
     * so a null where updates every row. Single-row URIs always restrict the update to the id in
     * the path and add the caller's clause on top. The update runs in its own transaction, and
     * observers of the URI are notified afterwards even when nothing matched.
     */
    @Override
    public int update(Uri url, ContentValues values, String where, String[] whereArgs) {
        int updateCount = 0;

        if (canAccess()) {
            String table = null;
            String extraWhere = null;

            switch (getUrlType(url)) {
                case EQUIPMENTS:
                    table = "equipments";
                    extraWhere = where;
                    break;
                case TESTS:
                    table = "tests";
                    extraWhere = where;
                    break;
                case TESTSAMPLES:
                    table = "testsamples";
                    extraWhere = where;
                    break;
                case PATHS:
                    table = "paths";
                    extraWhere = where;
                    break;
                case PATHPOINTS:
                    table = "pathpoints";
                    extraWhere = where;
                    break;
                case SESSIONS:
                    table = "sessions";
                    extraWhere = where;
                    break;
                case SESSIONSUBSESSIONS:
                    table = "sessionsubsessions";
                    extraWhere = where;
                    break;
                case SESSIONSAMPLES:
                    table = "sessionsamples";
                    extraWhere = where;
                    break;
                case SESSIONMODELS:
                    table = "sessionmodels";
                    extraWhere = where;
                    break;
                case SESSIONMODELSUBSESSIONS:
                    table = "sessionmodelsubsessions";
                    extraWhere = where;
                    break;
                case SESSIONSUBSESSIONMODELS:
                    table = "sessionsubsessionmodels";
                    extraWhere = where;
                    break;
                case STATISTICS:
                    table = "statistics";
                    extraWhere = where;
                    break;
                case WEATHERFORECASTS:
                    table = "weatherforecasts";
                    extraWhere = where;
                    break;
                case CIRCUITLAPS:
                    table = "circuitlaps";
                    extraWhere = where;
                    break;
                case NEARBYUSERS:
                    table = "nearbyusers";
                    extraWhere = where;
                    break;
                case EQUIPMENTS_ID:
                    table = "equipments";
                    // For a single-row URI the filter starts from the id segment. With where
                    // "available=1 OR default_choice=1" on equipments/7, the result is "_id=7 AND
                    // (available=1 OR default_choice=1)". The parentheses stop an OR in the
                    // caller's clause from widening the update beyond row 7.
                    extraWhere = "_id=" + url.getPathSegments().get(1);
                    // TextUtils.isEmpty treats both null and "" as absent, so an empty where
                    // leaves just the id condition. whereArgs still go to db.update, and any "?"
                    // in the caller's clause is bound from them.
                    if (!TextUtils.isEmpty(where)) {
                        extraWhere += " AND (" + where + ")";
                    }
                    break;
                case TESTS_ID:
                    table = "tests";
                    extraWhere = "_id=" + url.getPathSegments().get(1);
                    if (!TextUtils.isEmpty(where)) {
                        extraWhere += " AND (" + where + ")";
                    }
                    break;
                case TESTSAMPLES_ID:
                    table = "testsamples";
                    extraWhere = "_id=" + url.getPathSegments().get(1);
                    if (!TextUtils.isEmpty(where)) {
                        extraWhere += " AND (" + where + ")";
                    }
                    break;
                case PATHS_ID:
                    table = "paths";
                    extraWhere = "_id=" + url.getPathSegments().get(1);
                    if (!TextUtils.isEmpty(where)) {
                        extraWhere += " AND (" + where + ")";
                    }
                    break;
                case PATHPOINTS_ID:
                    table = "pathpoints";
                    extraWhere = "_id=" + url.getPathSegments().get(1);
                    if (!TextUtils.isEmpty(where)) {
                        extraWhere += " AND (" + where + ")";
                    }
                    break;
                case SESSIONS_ID:
                    table = "sessions";
                    extraWhere = "_id=" + url.getPathSegments().get(1);
                    if (!TextUtils.isEmpty(where)) {
                        extraWhere += " AND (" + where + ")";
                    }
                    break;
                case SESSIONSUBSESSIONS_ID:
                    table = "sessionsubsessions";
                    extraWhere = "_id=" + url.getPathSegments().get(1);
                    if (!TextUtils.isEmpty(where)) {
                        extraWhere += " AND (" + where + ")";
                    }
                    break;
                case SESSIONSAMPLES_ID:
                    table = "sessionsamples";
                    extraWhere = "_id=" + url.getPathSegments().get(1);
                    if (!TextUtils.isEmpty(where)) {
                        extraWhere += " AND (" + where + ")";
                    }
                    break;
                case SESSIONMODELS_ID:
                    table = "sessionmodels";
                    extraWhere = "_id=" + url.getPathSegments().get(1);
                    if (!TextUtils.isEmpty(where)) {
                        extraWhere += " AND (" + where + ")";
                    }
                    break;
                case SESSIONMODELSUBSESSIONS_ID:
                    table = "sessionmodelsubsessions";
                    extraWhere = "_id=" + url.getPathSegments().get(1);
                    if (!TextUtils.isEmpty(where)) {
                        extraWhere += " AND (" + where + ")";
                    }
                    break;
                case SESSIONSUBSESSIONMODELS_ID:
                    table = "sessionsubsessionmodels";
                    extraWhere = "_id=" + url.getPathSegments().get(1);
                    if (!TextUtils.isEmpty(where)) {
                        extraWhere += " AND (" + where + ")";
                    }
                    break;
                case STATISTICS_ID:
                    table = "statistics";
                    extraWhere = "_id=" + url.getPathSegments().get(1);
                    if (!TextUtils.isEmpty(where)) {
                        extraWhere += " AND (" + where + ")";
                    }
                    break;
                case WEATHERFORECASTS_ID:
                    table = "weatherforecasts";
                    extraWhere = "_id=" + url.getPathSegments().get(1);
                    if (!TextUtils.isEmpty(where)) {
                        extraWhere += " AND (" + where + ")";
                    }
                    break;
                case CIRCUITLAPS_ID:
                    table = "circuitlaps";
                    extraWhere = "_id=" + url.getPathSegments().get(1);
                    if (!TextUtils.isEmpty(where)) {
                        extraWhere += " AND (" + where + ")";
                    }
                    break;
                case NEARBYUSERS_ID:
                    table = "nearbyusers";
                    extraWhere = "_id=" + url.getPathSegments().get(1);
                    if (!TextUtils.isEmpty(where)) {
                        extraWhere += " AND (" + where + ")";
                    }
                    break;
                default:
                    throw new IllegalArgumentException("Unknown url " + url);
            }

            // Same transaction pattern as delete: if db.update throws, setTransactionSuccessful is
            // skipped and endTransaction rolls the change back.
            try {
                db.beginTransaction();
                updateCount = db.update(table, values, extraWhere, whereArgs);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }

            notifyAllListeners(url);
        }

        return updateCount;
    }

    /**
     * Binder.getCallingPid returns the pid of the process that sent the binder call being handled,
     * or this process's own pid when no such call is in progress. Calls made from inside the app
     * therefore pass and calls arriving from another process fail. Every public operation checks
     * this and, when it fails, returns null, 0 or false without touching the database rather than
     * throwing.
     */
    private boolean canAccess() {
        // Only the app can access the database:
        return Binder.getCallingPid() == android.os.Process.myPid();
    }

    /**
     * Converts the matcher's integer code back into the enum by position. This works because the
     * constructor registered each pattern with the ordinal of its own constant.
     */
    private UrlType getUrlType(Uri url) {
        return UrlType.values()[uriMatcher.match(url)];
    }

    /**
     * Routes an insert to the helper for the collection's table. Each helper checks its own
     * required keys, writes the row, notifies observers and returns the new row's URI. Single-row
     * URIs have no case here and throw IllegalArgumentException, so a row cannot be inserted at an
     * explicit item URI. Called by insert and bulkInsert, which already hold a transaction open
     * around it.
     */
    private Uri insertContentValues(Uri url, UrlType type, ContentValues values) {
        Uri newIdUri;
        switch (type) {
            case EQUIPMENTS:
                newIdUri = insertEquipment(url, values);
                break;
            case TESTS:
                newIdUri = insertTest(url, values);
                break;
            case TESTSAMPLES:
                newIdUri = insertTestSample(url, values);
                break;
            case PATHS:
                newIdUri = insertPath(url, values);
                break;
            case PATHPOINTS:
                newIdUri = insertPathPoint(url, values);
                break;
            case SESSIONS:
                newIdUri = insertSession(url, values);
                break;
            case SESSIONSUBSESSIONS:
                newIdUri = insertSessionSubsession(url, values);
                break;
            case SESSIONSAMPLES:
                newIdUri = insertSessionSample(url, values);
                break;
            case SESSIONMODELS:
                newIdUri = insertSessionModel(url, values);
                break;
            case SESSIONMODELSUBSESSIONS:
                newIdUri = insertSessionModelSubsession(url, values);
                break;
            case SESSIONSUBSESSIONMODELS:
                newIdUri = insertSessionSubsessionModel(url, values);
                break;
            case STATISTICS:
                newIdUri = insertStatistic(url, values);
                break;
            case WEATHERFORECASTS:
                newIdUri = insertWeatherForecast(url, values);
                break;
            case CIRCUITLAPS:
                newIdUri = insertCircuitLap(url, values);
                break;
            case NEARBYUSERS:
                newIdUri = insertNearbyUser(url, values);
                break;
            default:
                throw new IllegalArgumentException("Unknown url " + url);
        }
        return newIdUri;
    }

    /**
     * Writes one equipments row after checking that the five keys id_test_indoor, id_test_outdoor,
     * name, power_ka and power_cr are present, and returns EquipmentsColumns.CONTENT_URI with the
     * new id appended. Only presence is checked, so a key mapped to null passes. Other columns may
     * be omitted and are stored as NULL, since the table declares no defaults.
     */
    private Uri insertEquipment(Uri url, ContentValues values) {
        boolean hasIdtestI = values.containsKey("id_test_indoor");
        boolean hasIdtestO = values.containsKey("id_test_outdoor");
        boolean hasName = values.containsKey("name");
        boolean hasPowKa = values.containsKey("power_ka");
        boolean hasPowCr = values.containsKey("power_cr");

        // Any missing key aborts before the database is touched. Inside insert or bulkInsert, the
        // exception also rolls back the open transaction.
        if (!(hasIdtestI && hasIdtestO && hasName && hasPowKa && hasPowCr )) {
            throw new IllegalArgumentException("Missing required values.");
        }

        // Insert the equipment, return the ID
        long id = db.insert("equipments", "_id", values);

        // Notify the content listeners and return the new URI
        if (id >= 0) {
            // SQLiteDatabase.insert returns -1 when the row could not be written, so only a real
            // row id reaches this branch. For example, id 15 is appended as a final /15 segment to
            // the equipments content URI. The "_id" null-column hack passed to insert matters only
            // for an empty map, which the key check above already rules out.
            Uri newUrl = ContentUris.appendId(EquipmentsColumns.CONTENT_URI.buildUpon(), id)
                    .build();
            getContext().getContentResolver().notifyChange(url, null, true);
            return newUrl;
        }

        // Reached only when db.insert returned -1. Throwing instead of returning null makes insert
        // and bulkInsert roll back their transaction.
        throw new SQLiteException("Failed to insert an equipment " + url);
    }

    /**
     * Writes one tests row after requiring test_mode, test_type_id_fk, samples_count,
     * samples_duration and samples_increment, and returns TestsColumns.CONTENT_URI plus the new
     * id. The change notification goes to the URI the caller passed, not to the returned item URI.
     */
    private Uri insertTest(Uri url, ContentValues values) {
        boolean hasTestMode = values.containsKey("test_mode");
        boolean hasTestId = values.containsKey("test_type_id_fk");
        boolean hasTestNumberOfSamples = values.containsKey("samples_count");
        boolean hasTestSamplesDuration = values.containsKey("samples_duration");
        boolean hasTestSamplesIncrement = values.containsKey("samples_increment");

        if (!(hasTestMode && hasTestId && hasTestNumberOfSamples && hasTestSamplesDuration && hasTestSamplesIncrement )) {
            throw new IllegalArgumentException("Missing required values.");
        }

        // Insert the test, return the ID
        long id = db.insert("tests", "_id", values);

        // Notify the content listeners and return the new URI
        if (id >= 0) {
            Uri newUrl = ContentUris.appendId(TestsColumns.CONTENT_URI.buildUpon(), id)
                    .build();
            getContext().getContentResolver().notifyChange(url, null, true);
            return newUrl;
        }

        throw new SQLiteException("Failed to insert a test " + url);
    }

    /**
     * Requires test_id_fk, sample_step, heart_rate and lactic_acid before writing a testsamples
     * row. The link to a test is checked only for presence: the schema declares no foreign keys,
     * so nothing verifies that a matching tests row exists.
     */
    private Uri insertTestSample(Uri url, ContentValues values) {
        boolean hasTestId = values.containsKey("test_id_fk");
        boolean hasSampleStep = values.containsKey("sample_step");
        boolean hasHeartRate = values.containsKey("heart_rate");
        boolean hasLacticAcid = values.containsKey("lactic_acid");

        if (!(hasTestId && hasSampleStep && hasHeartRate && hasLacticAcid )) {
            throw new IllegalArgumentException("Missing required values.");
        }

        // Insert the test sample, return the ID
        long id = db.insert("testsamples", "_id", values);

        // Notify the content listeners and return the new URI
        if (id >= 0) {
            Uri newUrl = ContentUris.appendId(TestSamplesColumns.CONTENT_URI.buildUpon(), id)
                    .build();
            getContext().getContentResolver().notifyChange(url, null, true);
            return newUrl;
        }

        throw new SQLiteException("Failed to insert a test sample " + url);
    }

    /**
     * Requires session_id, data_ins, name and description. Unlike the other helpers, this one
     * builds the returned URI from the request URI itself rather than from a column-class
     * constant. A call on paths therefore yields paths/<id> under the authority the caller used.
     */
    private Uri insertPath(Uri url, ContentValues values) {
        boolean hasSessionId = values.containsKey("session_id");
        boolean hasDataIns = values.containsKey("data_ins");
        boolean hasName = values.containsKey("name");
        boolean hasDescription = values.containsKey("description");

        if (!(hasSessionId && hasDataIns && hasName && hasDescription)) {
            throw new IllegalArgumentException("Missing required values.");
        }

        // Insert the path, return the ID
        long id = db.insert("paths", "_id", values);

        // Notify the content listeners and return the new URI
        if (id >= 0) {
            Uri newUrl = ContentUris.appendId(url.buildUpon(), id)
                    .build();
            getContext().getContentResolver().notifyChange(url, null, true);
            return newUrl;
        }

        throw new SQLiteException("Failed to insert a path " + url);
    }

    /**
     * Requires path_id, latitude, longitude and altitude; position is optional and stays NULL when
     * absent. Rows in this table are among those whose deletion triggers a VACUUM in delete.
     */
    private Uri insertPathPoint(Uri url, ContentValues values) {
        boolean hasPathId = values.containsKey("path_id");
        boolean hasLat = values.containsKey("latitude");
        boolean hasLon = values.containsKey("longitude");
        boolean hasAlt= values.containsKey("altitude");

        if (!(hasPathId && hasLat && hasLon && hasAlt)) {
            throw new IllegalArgumentException("Missing required values.");
        }

        // Insert the path point, return the ID
        long id = db.insert("pathpoints", "_id", values);

        // Notify the content listeners and return the new URI
        if (id >= 0) {
            Uri newUrl = ContentUris.appendId(PathPointsColumns.CONTENT_URI.buildUpon(), id)
                    .build();
            getContext().getContentResolver().notifyChange(url, null, true);
            return newUrl;
        }

        throw new SQLiteException("Failed to insert a path point " + url);
    }

    /**
     * Requires only training_id and start_real out of the many session columns; all the others
     * stay NULL unless they are supplied.
     */
    private Uri insertSession(Uri url, ContentValues values) {
        boolean hasTrainingId = values.containsKey("training_id");
        boolean hasStartReal = values.containsKey("start_real");

        if (!(hasTrainingId && hasStartReal)) {
            throw new IllegalArgumentException("Missing required values.");
        }

        // Insert the session, return the ID
        long id = db.insert("sessions", "_id", values);

        // Notify the content listeners and return the new URI
        if (id >= 0) {
            Uri newUrl = ContentUris.appendId(SessionsColumns.CONTENT_URI.buildUpon(), id)
                    .build();
            // notifyAllListeners sends the same notifyChange(url, null, true) that the equipment,
            // test and path helpers issue inline, so both forms behave alike.
            notifyAllListeners(url);
            return newUrl;
        }

        throw new SQLiteException("Failed to insert a session " + url);
    }

    /**
     * Requires subsession_type, subsession_value_min, subsession_value_max and duration_expected.
     * session_id is optional here and stays NULL if left out.
     */
    private Uri insertSessionSubsession(Uri url, ContentValues values) {
        boolean hasSubsessionType = values.containsKey("subsession_type");
        boolean hasSubsessionLimitMin = values.containsKey("subsession_value_min");
        boolean hasSubsessionLimitMax = values.containsKey("subsession_value_max");
        boolean hasSubsessionDuration = values.containsKey("duration_expected");

        if (!(hasSubsessionType && hasSubsessionLimitMin && hasSubsessionLimitMax && hasSubsessionDuration)) {
            throw new IllegalArgumentException("Missing required values.");
        }

        // Insert the subsession, return the ID
        long id = db.insert("sessionsubsessions", "_id", values);

        // Notify the content listeners and return the new URI
        if (id >= 0) {
            Uri newUrl = ContentUris.appendId(SubsessionsColumns.CONTENT_URI.buildUpon(), id)
                    .build();
            notifyAllListeners(url);
            return newUrl;
        }

        throw new SQLiteException("Failed to insert a session's subsession " + url);
    }

    /**
     * Requires latitude, longitude and timestamp. session_id_fk is not in the check, but the table
     * declares it NOT NULL. A map without it therefore passes here, then makes db.insert return
     * -1, which ends in the SQLiteException below.
     */
    private Uri insertSessionSample(Uri url, ContentValues values) {
        boolean hasLatitude = values.containsKey("latitude");
        boolean hasLongitude = values.containsKey("longitude");
        boolean hasTimestamp = values.containsKey("timestamp");

        if (!(hasLatitude && hasLongitude && hasTimestamp)) {
            throw new IllegalArgumentException("Missing required values.");
        }

        // Insert the session sample, return the ID
        long id = db.insert("sessionsamples", "_id", values);

        // Notify the content listeners and return the new URI
        if (id >= 0) {
            Uri newUrl = ContentUris.appendId(SessionSamplesColumns.CONTENT_URI.buildUpon(), id)
                    .build();
            notifyAllListeners(url);
            return newUrl;
        }

        throw new SQLiteException("Failed to insert a session sample " + url);
    }

    /**
     * The only required key is name; every other sessionmodels column is optional.
     */
    private Uri insertSessionModel(Uri url, ContentValues values) {
        boolean hasName = values.containsKey("name");

        if (!hasName) {
            throw new IllegalArgumentException("Missing required values.");
        }

        // Insert the session model, return the ID
        long id = db.insert("sessionmodels", "_id", values);

        // Notify the content listeners and return the new URI
        if (id >= 0) {
            Uri newUrl = ContentUris.appendId(SessionModelsColumns.CONTENT_URI.buildUpon(), id)
                    .build();
            notifyAllListeners(url);
            return newUrl;
        }

        throw new SQLiteException("Failed to insert a session model " + url);
    }

    /**
     * Requires subsession_model_id, name, subsession_type, subsession_value_min,
     * subsession_value_max and duration for a sessionmodelsubsessions row. The duration key here
     * is duration, whereas sessionsubsessions uses duration_expected.
     */
    private Uri insertSessionModelSubsession(Uri url, ContentValues values) {
        boolean hasSubsessionModelId = values.containsKey("subsession_model_id");
        boolean hasName = values.containsKey("name");
        boolean hasSubsessionType = values.containsKey("subsession_type");
        boolean hasSubsessionLimitMin = values.containsKey("subsession_value_min");
        boolean hasSubsessionLimitMax = values.containsKey("subsession_value_max");
        boolean hasSubsessionDuration = values.containsKey("duration");

        if (!(hasSubsessionModelId && hasName && hasSubsessionType && hasSubsessionLimitMin && hasSubsessionLimitMax && hasSubsessionDuration)) {
            throw new IllegalArgumentException("Missing required values.");
        }

        // Insert the subsession model, return the ID
        long id = db.insert("sessionmodelsubsessions", "_id", values);

        // Notify the content listeners and return the new URI
        if (id >= 0) {
            Uri newUrl = ContentUris.appendId(SessionModelSubsessionsColumns.CONTENT_URI.buildUpon(), id)
                    .build();
            notifyAllListeners(url);
            return newUrl;
        }

        throw new SQLiteException("Failed to insert a session model's subsession " + url);
    }

    /**
     * Same checks as insertSessionModelSubsession minus subsession_model_id, for the
     * sessionsubsessionmodels table. The new URI is built on SubsessionModelsColumns.CONTENT_URI.
     */
    private Uri insertSessionSubsessionModel(Uri url, ContentValues values) {
        boolean hasName = values.containsKey("name");
        boolean hasSubsessionType = values.containsKey("subsession_type");
        boolean hasSubsessionLimitMin = values.containsKey("subsession_value_min");
        boolean hasSubsessionLimitMax = values.containsKey("subsession_value_max");
        boolean hasSubsessionDuration = values.containsKey("duration");

        if (!(hasName && hasSubsessionType && hasSubsessionLimitMin && hasSubsessionLimitMax && hasSubsessionDuration)) {
            throw new IllegalArgumentException("Missing required values.");
        }

        // Insert the subsession model, return the ID
        long id = db.insert("sessionsubsessionmodels", "_id", values);

        // Notify the content listeners and return the new URI
        if (id >= 0) {
            Uri newUrl = ContentUris.appendId(SubsessionModelsColumns.CONTENT_URI.buildUpon(), id)
                    .build();
            notifyAllListeners(url);
            return newUrl;
        }

        throw new SQLiteException("Failed to insert a session's subsession model " + url);
    }

    /**
     * Requires all eight aggregate keys (type, session_count, time_total, distance_total,
     * calories_total, energy_total, time_max and distance_max), which leaves only synctime
     * optional besides _id.
     */
    private Uri insertStatistic(Uri url, ContentValues values) {
        boolean hasType = values.containsKey("type");
        boolean hasSessionCount = values.containsKey("session_count");
        boolean hasTimeTotal = values.containsKey("time_total");
        boolean hasDistanceTotal = values.containsKey("distance_total");
        boolean hasCaloriesTotal = values.containsKey("calories_total");
        boolean hasEnergyTotal = values.containsKey("energy_total");
        boolean hasTimeMax = values.containsKey("time_max");
        boolean hasDistanceMax = values.containsKey("distance_max");

        if (!(hasType && hasSessionCount && hasTimeTotal && hasDistanceTotal && hasCaloriesTotal && hasEnergyTotal && hasTimeMax && hasDistanceMax)) {
            throw new IllegalArgumentException("Missing required values.");
        }

        // Insert the statistic, return the ID
        long id = db.insert("statistics", "_id", values);

        // Notify the content listeners and return the new URI
        if (id >= 0) {
            Uri newUrl = ContentUris.appendId(StatisticsColumns.CONTENT_URI.buildUpon(), id)
                    .build();
            getContext().getContentResolver().notifyChange(url, null, true);
            return newUrl;
        }

        throw new SQLiteException("Failed to insert a statistic " + url);
    }

    /**
     * Requires every data column of weatherforecasts: timestamp, summary, temperature, wind_speed,
     * wind_bearing and session_id_fk. Only _id is left for SQLite to assign.
     */
    private Uri insertWeatherForecast(Uri url, ContentValues values) {
        boolean hasTimestamp = values.containsKey("timestamp");
        boolean hasSummary = values.containsKey("summary");
        boolean hasTemperature = values.containsKey("temperature");
        boolean hasWindSpeed = values.containsKey("wind_speed");
        boolean hasWindBearing = values.containsKey("wind_bearing");
        boolean hasSessionId = values.containsKey("session_id_fk");

        if (!(hasTimestamp && hasSummary && hasTemperature && hasWindSpeed && hasWindBearing && hasSessionId)) {
            throw new IllegalArgumentException("Missing required values.");
        }

        // Insert the WeatherForecast, return the ID
        long id = db.insert("weatherforecasts", "_id", values);

        // Notify the content listeners and return the new URI
        if (id >= 0) {
            Uri newUrl = ContentUris.appendId(WeatherForecastColumns.CONTENT_URI.buildUpon(), id)
                    .build();
            getContext().getContentResolver().notifyChange(url, null, true);
            return newUrl;
        }

        throw new SQLiteException("Failed to insert a WeatherForecast " + url);
    }

    /**
     * Requires lap_counter, lap_time and session_id_fk, which together with _id are all the
     * circuitlaps columns.
     */
    private Uri insertCircuitLap(Uri url, ContentValues values) {
        boolean hasLapCounter = values.containsKey("lap_counter");
        boolean hasLapTime = values.containsKey("lap_time");
        boolean hasSessionId = values.containsKey("session_id_fk");

        if (!(hasLapCounter && hasLapTime && hasSessionId)) {
            throw new IllegalArgumentException("Missing required values.");
        }

        // Insert the CircuitLap, return the ID
        long id = db.insert("circuitlaps", "_id", values);

        // Notify the content listeners and return the new URI
        if (id >= 0) {
            Uri newUrl = ContentUris.appendId(CircuitLapsColumns.CONTENT_URI.buildUpon(), id)
                    .build();
            getContext().getContentResolver().notifyChange(url, null, true);
            return newUrl;
        }

        throw new SQLiteException("Failed to insert a CircuitLap " + url);
    }

    /**
     * Requires name, surname, sport_ids, user_level and last_usage; rid, the only other data
     * column, is optional.
     */
    private Uri insertNearbyUser(Uri url, ContentValues values) {
        boolean hasName = values.containsKey("name");
        boolean hasSurname = values.containsKey("surname");
        boolean hasSportIds = values.containsKey("sport_ids");
        boolean hasUserLevel = values.containsKey("user_level");
        boolean hasLastUsage = values.containsKey("last_usage");

        if (!(hasName && hasSurname && hasSportIds && hasUserLevel && hasLastUsage)) {
            throw new IllegalArgumentException("Missing required values.");
        }

        // Insert the NearbyUser, return the ID
        long id = db.insert("nearbyusers", "_id", values);

        // Notify the content listeners and return the new URI
        if (id >= 0) {
            Uri newUrl = ContentUris.appendId(NearbyUsersColumns.CONTENT_URI.buildUpon(), id)
                    .build();
            getContext().getContentResolver().notifyChange(url, null, true);
            return newUrl;
        }

        throw new SQLiteException("Failed to insert a NearbyUser " + url);
    }





    /**
     * Sends a change notification for url with no observer excluded (null) and syncToNetwork set
     * to true. Observers registered on this URI, such as cursors returned by query, are told to
     * reload.
     */
    private void notifyAllListeners(Uri url) {
        getContext().getContentResolver().notifyChange(url, null, true);
    }

    /**
     * Creates and migrates the database file named DATABASE_NAME. SQLiteOpenHelper calls onCreate
     * for a new file and onUpgrade when the stored version is lower than DATABASE_VERSION, each
     * inside a transaction it manages. A statement that throws during an upgrade therefore leaves
     * the old tables and data in place.
     */
    static class DatabaseHelper extends SQLiteOpenHelper {

        /**
         * Context that onUpgrade uses to write preferences; only the one-argument constructor sets
         * it.
         */
        private Context context;

        /**
         * Opens DATABASE_NAME and keeps the context for onUpgrade; the provider's onCreate uses
         * this constructor.
         */
        public DatabaseHelper(Context context) {
            this(context, DATABASE_NAME);
            this.context = context;
        }

        /**
         * Lets a caller choose the file name. The version is fixed to DATABASE_VERSION and the
         * cursor factory is the default (null).
         */
        public DatabaseHelper(Context context, String databaseName) {
            super(context, databaseName, null, DATABASE_VERSION);
        }

        /**
         * Creates all fifteen tables from scratch. onUpgrade also calls this after dropping the
         * old tables, so these statements define the target schema of every upgrade. Every table
         * gets an _id INTEGER PRIMARY KEY AUTOINCREMENT, which the single-row URIs and the URIs
         * returned by the insert helpers rely on. Type names such as STRING and FLOAT are accepted
         * by SQLite, which maps declared types to its affinity rules rather than enforcing strict
         * types.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + "equipments" + " (" +
                    "_id" + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "rid" + " INTEGER, " +
                    "synctime" + " INTEGER, " +
                    "id_test_indoor" + " INTEGER, " +
                    "id_test_outdoor" + " INTEGER, " +
                    "data_ins" + " INTEGER, " +
                    "data_calc" + " INTEGER, " +
                    "name" + " STRING, " +
                    "id_clothing" + " INTEGER, " +
                    "id_tool_category" + " INTEGER, " +
                    "tool_weight" + " FLOAT, " +
                    "power_ka" + " FLOAT, " +
                    "power_cr" + " FLOAT, " +
                    "available" + " INTEGER, " +
                    "default_choice" + " INTEGER, " +
                    "wheel_circ" + " FLOAT" + ");");

            db.execSQL("CREATE TABLE " + "tests" + " (" +
                    "_id" + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "rid" + " INTEGER, " +
                    "synctime" + " INTEGER, " +
                    "samples_count" + " INTEGER, " +
                    "samples_duration" + " INTEGER, " +
                    "samples_increment" + " FLOAT, " +
                    "test_type_id_fk" + " INTEGER, " +
                    "test_mode" + " INTEGER, " +
                    "start_timestamp" + " INTEGER, " +
                    "stop_timestamp" + " INTEGER, " +
                    "samples_offset" + " FLOAT, " +
                    "create_timestamp" + " INTEGER, " +
                    "pause_duration" + " INTEGER, " +
                    "test_location" + " INTEGER, " +
                    "equipment_id" + " INTEGER, " +
                    "readonly" + " INTEGER, " +
                    "to_be_deleted" + " INTEGER, " +
                    "first_id" + " INTEGER, " +
                    "last_id" + " INTEGER" +");");

            db.execSQL("CREATE TABLE " + "testsamples" + " (" +
                    "_id" + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "heart_rate" + " INTEGER, " +
                    "lactic_acid" + " FLOAT, " +
                    "sample_index" + " INTEGER, " +
                    "sample_interval" + " FLOAT, " +
                    "sample_value" + " FLOAT, " +
                    "test_id_fk" + " INTEGER, " +
                    "sample_step" + " FLOAT" + ");");

            db.execSQL("CREATE TABLE " + "paths" + " (" +
                    "_id" + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "rid" + " INTEGER, " +
                    "synctime" + " INTEGER, " +
                    "session_id" + " INTEGER, " +
                    "data_ins" + " INTEGER, " +
                    "data_upd" + " INTEGER, " +
                    "name" + " STRING, " +
                    "description" + " STRING, " +
                    "elevation_gain" + " INTEGER, " +
                    "executions_count" + " INTEGER, " +
                    "time_min" + " INTEGER, " +
                    "time_average" + " INTEGER, " +
                    "time_max" + " INTEGER, " +
                    "distance_total" + " FLOAT, " +
                    "speed_average" + " FLOAT, " +
                    "power_average" + " FLOAT, " +
                    "vote" + " INTEGER, " +
                    "sport_id_source" + " INTEGER, " +
                    "privacy" + " INTEGER, " +
                    "imported" + " INTEGER, " +
                    "to_be_deleted" + " INTEGER, " +
                    "first_id" + " INTEGER, " +
                    "last_id" + " INTEGER" + ");");

            db.execSQL("CREATE TABLE " + "pathpoints" + " (" +
                    "_id" + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "path_id" + " INTEGER, " +
                    "latitude" + " FLOAT, " +
                    "longitude" + " FLOAT, " +
                    "altitude" + " INTEGER, " +
                    "position" + " INTEGER" + ");");

            db.execSQL("CREATE TABLE " + "sessions" + " (" +
                    "_id" + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "rid" + " INTEGER, " +
                    "synctime" + " INTEGER, " +
                    "start_real" + " INTEGER, " +
                    "start_scheduled" + " INTEGER, " +
                    "stop_real" + " INTEGER, " +
                    "executed" + " INTEGER, " +
                    "weight_after" + " FLOAT, " +
                    "weight_before" + " FLOAT, " +
                    "effort_estimation" + " INTEGER, " +
                    "effort_real" + " INTEGER, " +
                    "training_load" + " FLOAT, " +
                    "training_id" + " INTEGER, " +
                    "training_clone_time" + " INTEGER, " +
                    "training_relative_distance" + " INTEGER, " +
                    "session_name" + " STRING, " +
                    "session_type" + " INTEGER, " +
                    "session_target" + " FLOAT, " +
                    "session_model_id" + " INTEGER, " +
                    "automatic" + " INTEGER, " +
                    "equipment_id" + " INTEGER, " +
                    "time_moving" + " INTEGER, " +
                    "time_total" + " INTEGER, " +
                    "distance_total" + " FLOAT, " +
                    "latitude_min" + " FLOAT, " +
                    "latitude_max" + " FLOAT, " +
                    "longitude_min" + " FLOAT, " +
                    "longitude_max" + " FLOAT, " +
                    "speed_average" + " FLOAT, " +
                    "speed_max" + " FLOAT, " +
                    "cadence_average" + " FLOAT, " +
                    "calories_total" + " FLOAT, " +
                    "heartrate_min" + " INTEGER, " +
                    "heartrate_max" + " INTEGER, " +
                    "heartrate_average" + " FLOAT, " +
                    "power_min" + " FLOAT, " +
                    "power_max" + " FLOAT, " +
                    "power_average" + " FLOAT, " +
                    "energy_total" + " FLOAT, " +
                    "elevation_min" + " INTEGER, " +
                    "elevation_max" + " INTEGER, " +
                    "elevation_total" + " INTEGER, " +
                    "slope_min" + " FLOAT, " +
                    "slope_max" + " FLOAT, " +
                    "temperature_avg" + " FLOAT, " +
                    "wind_power_avg" + " FLOAT, " +
                    "wind_direction_avg" + " FLOAT, " +
                    "samples_count" + " INTEGER, " +
                    "path_id" + " INTEGER, " +
                    "ghost_id" + " INTEGER, " +
                    "ghost_result" + " INTEGER, " +
                    "ground_type" + " INTEGER, " +
                    "weather_type" + " INTEGER, " +
                    "to_be_deleted" + " INTEGER, " +
                    "sync_post_exec" + " INTEGER, " +
                    "privacy" + " INTEGER, " +
                    "imported" + " INTEGER, " +
                    "first_id_sam" + " INTEGER, " +
                    "last_id_sam" + " INTEGER, " +
                    "first_id_sub" + " INTEGER, " +
                    "last_id_sub" + " INTEGER" + ");");

            db.execSQL("CREATE TABLE " + "sessionsubsessions" + " (" +
                    "_id" + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "rid" + " INTEGER, " +
                    "user_id" + " INTEGER, " +
                    "session_id" + " INTEGER, " +
                    "subsession_model_id" + " INTEGER, " +
                    "name" + " STRING, " +
                    "description" + " STRING, " +
                    "subsession_type" + " INTEGER, " +
                    "subsession_value_min" + " FLOAT, " +
                    "subsession_value_max" + " FLOAT, " +
                    "subsession_value_bis_min" + " FLOAT, " +
                    "subsession_value_bis_max" + " FLOAT, " +
                    "duration_expected" + " INTEGER, " +
                    "duration_real" + " INTEGER, " +
                    "position" + " INTEGER, " +
                    "first_id" + " INTEGER, " +
                    "last_id" + " INTEGER" + ");");

            // session_id_fk is the only NOT NULL column in the schema, and sensor is the only BLOB
            // column.
            db.execSQL("CREATE TABLE " + "sessionsamples" + " (" +
                    "_id" + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "altitude" + " FLOAT, " +
                    "calories" + " FLOAT, " +
                    "heart_rate" + " INTEGER, " +
                    "latitude" + " FLOAT, " +
                    "longitude" + " FLOAT, " +
                    "slope" + " FLOAT, " +
                    "speed" + " FLOAT, " +
                    "cadence" + " INTEGER, " +
                    "temperature" + " FLOAT, " +
                    "timestamp" + " INTEGER, " +
                    "timestamp_relative" + " INTEGER, " +
                    "session_id_fk" + " INTEGER NOT NULL, " +
                    "accuracy" + " INTEGER, " +
                    "bearing" + " FLOAT, " +
                    "energy_total" + " FLOAT, " +
                    "power" + " FLOAT, " +
                    "wind_power" + " FLOAT, " +
                    "wind_direction" + " FLOAT, " +
                    "lap" + " INTEGER, " +
                    "subsession_id_fk" + " INTEGER, " +
                    "distance" + " FLOAT, " +
                    "partial_pause_tot" + " INTEGER, " +
                    "partial_pause_pre" + " INTEGER, " +
                    "partial_pause_post" + " INTEGER, " +
                    "sensor" + " BLOB" + ");");

            db.execSQL("CREATE TABLE " + "sessionmodels" + " (" +
                    "_id" + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "rid" + " INTEGER, " +
                    "synctime" + " INTEGER, " +
                    "data_ins" + " INTEGER, " +
                    "name" + " STRING, " +
                    "duration" + " INTEGER, " +
                    "effort_estimation" + " INTEGER, " +
                    "to_be_deleted" + " INTEGER, " +
                    "subsessions_count" + " INTEGER, " +
                    "first_id" + " INTEGER, " +
                    "last_id" + " INTEGER" + ");");

            db.execSQL("CREATE TABLE " + "sessionmodelsubsessions" + " (" +
                    "_id" + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "rid" + " INTEGER, " +
                    "synctime" + " INTEGER, " +
                    "session_id" + " INTEGER, " +
                    "subsession_model_id" + " INTEGER, " +
                    "name" + " STRING, " +
                    "description" + " STRING, " +
                    "subsession_type" + " INTEGER, " +
                    "subsession_value_min" + " FLOAT, " +
                    "subsession_value_max" + " FLOAT, " +
                    "subsession_value_bis_min" + " FLOAT, " +
                    "subsession_value_bis_max" + " FLOAT, " +
                    "duration" + " INTEGER, " +
                    "position" + " INTEGER, " +
                    "adding" + " INTEGER, " +
                    "removing" + " INTEGER" + ");");

            db.execSQL("CREATE TABLE " + "sessionsubsessionmodels" + " (" +
                    "_id" + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "rid" + " INTEGER, " +
                    "synctime" + " INTEGER, " +
                    "name" + " STRING, " +
                    "description" + " STRING, " +
                    "subsession_type" + " INTEGER, " +
                    "subsession_value_min" + " FLOAT, " +
                    "subsession_value_max" + " FLOAT, " +
                    "subsession_value_bis_min" + " FLOAT, " +
                    "subsession_value_bis_max" + " FLOAT, " +
                    "duration" + " INTEGER, " +
                    "status" + " INTEGER, " +
                    "to_be_deleted" + " INTEGER" + ");");

            db.execSQL("CREATE TABLE " + "statistics" + " (" +
                    "_id" + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "synctime" + " INTEGER, " +
                    "type" + " STRING, " +
                    "session_count" + " INTEGER, " +
                    "time_total" + " INTEGER, " +
                    "distance_total" + " FLOAT, " +
                    "calories_total" + " FLOAT, " +
                    "energy_total" + " FLOAT, " +
                    "time_max" + " INTEGER, " +
                    "distance_max" + " FLOAT" + ");");

            db.execSQL("CREATE TABLE " + "weatherforecasts" + " (" +
                    "_id" + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "timestamp" + " INTEGER, " +
                    "summary" + " STRING, " +
                    "temperature" + " FLOAT, " +
                    "wind_speed" + " FLOAT, " +
                    "wind_bearing" + " FLOAT, " +
                    "session_id_fk" + " INTEGER" + ");");

            db.execSQL("CREATE TABLE " + "circuitlaps" + " (" +
                    "_id" + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "lap_counter" + " INTEGER, " +
                    "lap_time" + " INTEGER, " +
                    "session_id_fk" + " INTEGER" + ");");

            db.execSQL("CREATE TABLE " + "nearbyusers" + " (" +
                    "_id" + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "rid" + " INTEGER, " +
                    "name" + " STRING, " +
                    "surname" + " STRING, " +
                    "sport_ids" + " STRING, " +
                    "user_level" + " INTEGER, " +
                    "last_usage" + " STRING " +");");

        }

        /**
         * Migrates by copying rather than by ALTER. Each table is cloned into a *_bu table, its
         * column list is read, the table is dropped and recreated by onCreate, and the saved rows
         * are inserted back by column name. CREATE TABLE ... AS SELECT * keeps the column order,
         * so INSERT INTO t(old columns) SELECT * FROM t_bu pairs the values correctly by position.
         * Columns new in onCreate receive NULL; a column removed from onCreate makes that INSERT
         * fail, which aborts the whole upgrade. oldVersion and newVersion are only logged, so
         * every version step runs the same procedure.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.e(TAG, "---> UPDATING DATABASE VERSION FROM " + oldVersion + " TO " +
                    newVersion + "... All data will be deleted and restored automatically!");

            // Make backup first:
            db.execSQL("CREATE TABLE equipments_bu AS SELECT * FROM equipments");
            // Each backup needs its source table to exist in the old file. A database lacking one
            // of these fifteen tables makes its statement throw. A leftover *_bu table from an
            // earlier run would make CREATE TABLE fail the same way.
            db.execSQL("CREATE TABLE tests_bu AS SELECT * FROM tests");
            db.execSQL("CREATE TABLE testsamples_bu AS SELECT * FROM testsamples");
            db.execSQL("CREATE TABLE paths_bu AS SELECT * FROM paths");
            db.execSQL("CREATE TABLE pathpoints_bu AS SELECT * FROM pathpoints");
            db.execSQL("CREATE TABLE sessions_bu AS SELECT * FROM sessions");
            db.execSQL("CREATE TABLE sessionsubsessions_bu AS SELECT * FROM sessionsubsessions");
            db.execSQL("CREATE TABLE sessionsamples_bu AS SELECT * FROM sessionsamples");
            db.execSQL("CREATE TABLE sessionmodels_bu AS SELECT * FROM sessionmodels");
            db.execSQL("CREATE TABLE sessionmodelsubsessions_bu AS SELECT * FROM sessionmodelsubsessions");
            db.execSQL("CREATE TABLE sessionsubsessionmodels_bu AS SELECT * FROM sessionsubsessionmodels");
            db.execSQL("CREATE TABLE statistics_bu AS SELECT * FROM statistics");
            db.execSQL("CREATE TABLE weatherforecasts_bu AS SELECT * FROM weatherforecasts");
            db.execSQL("CREATE TABLE circuitlaps_bu AS SELECT * FROM circuitlaps");
            db.execSQL("CREATE TABLE nearbyusers_bu AS SELECT * FROM nearbyusers");

            // Retrieve fields of current tables:
            String equipmentOldFields = retrieveTableColumns(db, "equipments");
            // The column lists must be read before the DROPs below. Read after onCreate, they
            // would list the new schema, including columns the backups lack, and the restore
            // INSERTs would no longer line up by position. Each list is a comma-joined string such
            // as "_id,rid,synctime,..." in the table's column order.
            String testOldFields = retrieveTableColumns(db, "tests");
            String testSampleOldFields = retrieveTableColumns(db, "testsamples");
            String pathOldFields = retrieveTableColumns(db, "paths");
            String pathPointOldFields = retrieveTableColumns(db, "pathpoints");
            String sessionOldFields = retrieveTableColumns(db, "sessions");
            String sessionSubsessionOldFields = retrieveTableColumns(db, "sessionsubsessions");
            String sessionSampleOldFields = retrieveTableColumns(db, "sessionsamples");
            String sessionMetaOldFields = retrieveTableColumns(db, "sessionmodels");
            String sessionMetaSubsessionOldFields = retrieveTableColumns(db, "sessionmodelsubsessions");
            String subsessionMetaOldFields = retrieveTableColumns(db, "sessionsubsessionmodels");
            String statisticsOldFields = retrieveTableColumns(db, "statistics");
            String weatherForecastOldFields = retrieveTableColumns(db, "weatherforecasts");
            String circuitLapOldFields = retrieveTableColumns(db, "circuitlaps");
            String nearbyUserOldFields = retrieveTableColumns(db, "nearbyusers");

            // Drop old tables:
            db.execSQL("DROP TABLE IF EXISTS equipments");
            // IF EXISTS keeps a drop from throwing, although the backups above already required
            // each table to be present.
            db.execSQL("DROP TABLE IF EXISTS tests");
            db.execSQL("DROP TABLE IF EXISTS testsamples");
            db.execSQL("DROP TABLE IF EXISTS paths");
            db.execSQL("DROP TABLE IF EXISTS pathpoints");
            db.execSQL("DROP TABLE IF EXISTS sessions");
            db.execSQL("DROP TABLE IF EXISTS sessionsubsessions");
            db.execSQL("DROP TABLE IF EXISTS sessionsamples");
            db.execSQL("DROP TABLE IF EXISTS sessionmodels");
            db.execSQL("DROP TABLE IF EXISTS sessionmodelsubsessions");
            db.execSQL("DROP TABLE IF EXISTS sessionsubsessionmodels");
            db.execSQL("DROP TABLE IF EXISTS statistics");
            db.execSQL("DROP TABLE IF EXISTS weatherforecasts");
            db.execSQL("DROP TABLE IF EXISTS circuitlaps");
            db.execSQL("DROP TABLE IF EXISTS nearbyusers");

            // Create new tables:
            onCreate(db);

            // Restore data to new tables:
            db.execSQL("INSERT INTO equipments(" + equipmentOldFields + ")" + " SELECT * FROM equipments_bu");
            // Rows return under the old column names, _id values included. The recreated table's
            // AUTOINCREMENT counter follows the largest _id inserted, so new rows keep getting ids
            // above the restored ones.
            db.execSQL("INSERT INTO tests(" + testOldFields + ")" + " SELECT * FROM tests_bu");
            db.execSQL("INSERT INTO testsamples(" + testSampleOldFields + ")" + " SELECT * FROM testsamples_bu");
            db.execSQL("INSERT INTO paths(" + pathOldFields + ")" + " SELECT * FROM paths_bu");
            db.execSQL("INSERT INTO pathpoints(" + pathPointOldFields + ")" + " SELECT * FROM pathpoints_bu");
            db.execSQL("INSERT INTO sessions(" + sessionOldFields + ")" + " SELECT * FROM sessions_bu");
            db.execSQL("INSERT INTO sessionsubsessions(" + sessionSubsessionOldFields + ")" + " SELECT * FROM sessionsubsessions_bu");
            db.execSQL("INSERT INTO sessionsamples(" + sessionSampleOldFields + ")" + " SELECT * FROM sessionsamples_bu");
            db.execSQL("INSERT INTO sessionmodels(" + sessionMetaOldFields + ")" + " SELECT * FROM sessionmodels_bu");
            db.execSQL("INSERT INTO sessionmodelsubsessions(" + sessionMetaSubsessionOldFields + ")" + " SELECT * FROM sessionmodelsubsessions_bu");
            db.execSQL("INSERT INTO sessionsubsessionmodels(" + subsessionMetaOldFields + ")" + " SELECT * FROM sessionsubsessionmodels_bu");
            db.execSQL("INSERT INTO statistics(" + statisticsOldFields + ")" + " SELECT * FROM statistics_bu");
            db.execSQL("INSERT INTO weatherforecasts(" + weatherForecastOldFields + ")" + " SELECT * FROM weatherforecasts_bu");
            db.execSQL("INSERT INTO circuitlaps(" + circuitLapOldFields + ")" + " SELECT * FROM circuitlaps_bu");
            db.execSQL("INSERT INTO nearbyusers(" + nearbyUserOldFields + ")" + " SELECT * FROM nearbyusers_bu");

            // Drop backup tables:
            db.execSQL("DROP TABLE IF EXISTS equipments_bu");
            // Backups are removed only after every restore has run. A failure in any INSERT above
            // throws before this point, and the helper's transaction rolls everything back,
            // backups included.
            db.execSQL("DROP TABLE IF EXISTS tests_bu");
            db.execSQL("DROP TABLE IF EXISTS testsamples_bu");
            db.execSQL("DROP TABLE IF EXISTS paths_bu");
            db.execSQL("DROP TABLE IF EXISTS pathpoints_bu");
            db.execSQL("DROP TABLE IF EXISTS sessions_bu");
            db.execSQL("DROP TABLE IF EXISTS sessionsubsessions_bu");
            db.execSQL("DROP TABLE IF EXISTS sessionsamples_bu");
            db.execSQL("DROP TABLE IF EXISTS sessionmodels_bu");
            db.execSQL("DROP TABLE IF EXISTS sessionmodelsubsessions_bu");
            db.execSQL("DROP TABLE IF EXISTS sessionsubsessionmodels_bu");
            db.execSQL("DROP TABLE IF EXISTS statistics_bu");
            db.execSQL("DROP TABLE IF EXISTS weatherforecasts_bu");
            db.execSQL("DROP TABLE IF EXISTS circuitlaps_bu");
            db.execSQL("DROP TABLE IF EXISTS nearbyusers_bu");

            // Reset timestamps for remote update:
            Log.d(TAG, "---> Resetting latest update timestamps...");
            // Zeroes the stored latest-remote-update times for tests, paths, subsession models,
            // session models and sessions, and sets the just-created flag. These preference writes
            // go through PrefUtils and are not part of the database transaction.
            PrefUtils.setLong(context, R.string.latest_remote_update_test, 0L);
            PrefUtils.setLong(context, R.string.latest_remote_update_path, 0L);
            PrefUtils.setLong(context, R.string.latest_remote_update_subsessionmodel, 0L);
            PrefUtils.setLong(context, R.string.latest_remote_update_sessionmodel, 0L);
            PrefUtils.setLong(context, R.string.latest_remote_update_session, 0L);
            PrefUtils.setBoolean(context, R.string.flag_app_is_db_just_created_key, true);

            // Delete preview images if they exist:
            File folder = new File(Environment.getDataDirectory(), "/data/ch.bribedex.sphcycling/files");
            // Environment.getDataDirectory() is /data, so the folder is
            // /data/data/ch.bribedex.sphcycling/files. listFiles returns null when that folder is
            // missing or unreadable, and the check below then skips the cleanup.
            File[] listOfFiles = folder.listFiles();

            String filePathSmall = "pathPreviewSmall_";
            String filePathBig = "pathPreviewBig_";
            String fileSessionSmall = "sessionPreviewSmall_";
            String fileSessionBig = "sessionPreviewBig_";

            if (listOfFiles != null) {
                for (File file : listOfFiles) {
                    // contains matches the marker anywhere in the name, so both
                    // pathPreviewSmall_12 and a name like old_pathPreviewBig_3 qualify.
                    // Directories are skipped by isFile.
                    if (file.isFile() && (file.getName().contains(filePathSmall) || file.getName().contains(filePathBig)
                                || file.getName().contains(fileSessionSmall) || file.getName().contains(fileSessionBig))) {
                        Log.d(TAG, "File " + file.getName() + " will be removed.");
                        // The boolean result of delete is ignored, so a file that cannot be
                        // removed simply stays, with no log beyond the line above.
                        file.delete();
                    }
                }
            }
        }
    }

    /**
     * Returns the table's column names joined by commas in declaration order, for example
     * "_id,lap_counter,lap_time,session_id_fk" for circuitlaps in the current schema. It runs
     * SELECT * with WHERE 0, a condition false for every row, so the cursor carries the column
     * names without reading any data. The cursor is closed in finally even if reading the names
     * throws. The table name is concatenated into the SQL, so it must be a plain table name;
     * onUpgrade passes only fixed literals.
     */
    private static String retrieveTableColumns(SQLiteDatabase db, String tableName) {
        // Function to retrieve all the fields of an existing table (to be used during DB Update)
        String tableColumns = "";
        Cursor dbCursor = db.rawQuery("SELECT * FROM " + tableName + " WHERE 0", null);
        try {
            for (String s: dbCursor.getColumnNames()) {
                // The first name starts the string and later names get a leading comma, so the
                // columns a, b and c give "a,b,c" with no stray separator.
                if (!tableColumns.isEmpty()) {
                    tableColumns += "," + s;
                } else {
                    tableColumns = s;
                }
            }
        } finally {
            dbCursor.close();
        }
        return tableColumns;
    }
}
