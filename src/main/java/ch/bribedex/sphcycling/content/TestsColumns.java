/*
 * Defines the content URI, MIME types, table names and column names for stored tests, plus the SQL
 * that creates their table. It also declares a parallel list of column names and type codes. The
 * nineteen columns follow the same order in which Test writes its scalar fields to a Parcel, from
 * _ID through last_id. Samples are not stored here: first_id and last_id hold the local row ids
 * bounding a test's samples, and _ID is the default sort order.
 */
package ch.bribedex.sphcycling.content;

import android.net.Uri;
import android.provider.BaseColumns;

public interface TestsColumns extends BaseColumns {

    public static final Uri CONTENT_URI = Uri.parse("content://ch.bribedex.sphcycling/tests");
    public static final String CONTENT_TYPE = "vnd.tda.cursor.dir/vnd.tda.test";
    public static final String CONTENT_ITEMTYPE = "vnd.tda.cursor.item/vnd.tda.test";
    public static final String DEFAULT_SORT_ORDER = _ID;
    public static final String TABLE_NAME = "tests";
    /**
     * Appends "_bu" to the table name, giving "tests_bu".
     */
    public static final String TABLE_NAME_BACKUP = TABLE_NAME + "_bu";

    public static final String _RID = "rid"; // ID in the remote SERVER database
    public static final String _STIME = "synctime"; // Time of server sync if done
    public static final String SAMPLESCOUNT = "samples_count";
    public static final String SAMPLESDURATION = "samples_duration";
    public static final String SAMPLESINCREMENT = "samples_increment";
    /**
     * The column name ends in "_id_fk", yet it stores the byte value of Test.testType as a plain
     * INTEGER with no REFERENCES clause.
     */
    public static final String TESTTYPE = "test_type_id_fk";
    public static final String TESTMODE = "test_mode";
    public static final String STARTTIMESTAMP = "start_timestamp";
    public static final String STOPTIMESTAMP = "stop_timestamp";
    public static final String SAMPLESOFFSET = "samples_offset";
    public static final String CREATETIMESTAMP = "create_timestamp";
    public static final String PAUSEDURATION = "pause_duration";
    public static final String TESTLOCATION = "test_location";
    public static final String EQUIPMENTID = "equipment_id";
    public static final String READONLY = "readonly"; // Readonly test
    public static final String TOBEDELETED = "to_be_deleted"; // Mark the test for deletion
    public static final String FIRSTID = "first_id"; // First test sample id
    public static final String LASTID = "last_id"; // Last test sample id

    /**
     * Byte fields of Test are stored as INTEGER and its float fields as FLOAT. rid and synctime
     * stay separate columns so that isInSync can be judged from a stored row.
     */
    public static final String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " ("
            + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + _RID + " INTEGER, "
            + _STIME + " INTEGER, "
            + SAMPLESCOUNT + " INTEGER, "
            + SAMPLESDURATION + " INTEGER, "
            + SAMPLESINCREMENT + " FLOAT, "
            + TESTTYPE + " INTEGER, "
            + TESTMODE + " INTEGER, "
            + STARTTIMESTAMP + " INTEGER, "
            + STOPTIMESTAMP + " INTEGER, "
            + SAMPLESOFFSET + " FLOAT, "
            + CREATETIMESTAMP + " INTEGER, "
            + PAUSEDURATION + " INTEGER, "
            + TESTLOCATION + " INTEGER, "
            + EQUIPMENTID + " INTEGER, "
            + READONLY + " INTEGER, "
            + TOBEDELETED + " INTEGER, "
            + FIRSTID + " INTEGER, "
            + LASTID + " INTEGER);";

    /**
     * COLUMNS and COLUMN_TYPES each have nineteen entries, matching CREATE_TABLE in order. A new
     * column needs an entry at the same position in all three, as well as in Test's parcel order
     * if it is kept in sync.
     */
    public static final String COLUMNS[] = {
            TestsColumns._ID,
            TestsColumns._RID,
            TestsColumns._STIME,
            TestsColumns.SAMPLESCOUNT,
            TestsColumns.SAMPLESDURATION,
            TestsColumns.SAMPLESINCREMENT,
            TestsColumns.TESTTYPE,
            TestsColumns.TESTMODE,
            TestsColumns.STARTTIMESTAMP,
            TestsColumns.STOPTIMESTAMP,
            TestsColumns.SAMPLESOFFSET,
            TestsColumns.CREATETIMESTAMP,
            TestsColumns.PAUSEDURATION,
            TestsColumns.TESTLOCATION,
            TestsColumns.EQUIPMENTID,
            TestsColumns.READONLY,
            TestsColumns.TOBEDELETED,
            TestsColumns.FIRSTID,
            TestsColumns.LASTID
    };

    // type codes of the columns, in the order of COLUMNS
    public static final byte COLUMN_TYPES[] = {
            1,
            1,
            1,
            2,
            2,
            3,
            2,
            2,
            1,
            1,
            3,
            1,
            2,
            2,
            1,
            2,
            2,
            1,
            1
    };
}
