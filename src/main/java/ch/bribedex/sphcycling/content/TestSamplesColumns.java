/*
 * Defines the content URI, MIME types, table names and column names for stored test samples, plus
 * the SQL that creates their table. It also declares a parallel list of column names and type
 * codes. BaseColumns supplies _ID, which serves as the autoincrement primary key and the default
 * sort order.
 */
package ch.bribedex.sphcycling.content;

import android.net.Uri;
import android.provider.BaseColumns;

public interface TestSamplesColumns extends BaseColumns {

    public static final Uri CONTENT_URI = Uri.parse("content://ch.bribedex.sphcycling/testsamples");
    public static final String CONTENT_TYPE = "vnd.tda.cursor.dir/vnd.tda.testsample";
    public static final String CONTENT_ITEMTYPE = "vnd.tda.cursor.item/vnd.tda.testsample";
    public static final String DEFAULT_SORT_ORDER = _ID;
    public static final String TABLE_NAME = "testsamples";
    /**
     * Appends "_bu" to the table name, giving "testsamples_bu".
     */
    public static final String TABLE_NAME_BACKUP = TABLE_NAME + "_bu";

    public static final String HEARTRATE = "heart_rate"; // the heartbeat of the current test sample
    public static final String LACTICACID = "lactic_acid"; // The lactic acid of the current test sample
    public static final String SAMPLEINDEX = "sample_index"; // the index in the whole set of samples
    public static final String SAMPLEINTERVAL = "sample_interval";
    public static final String SAMPLEVALUE = "sample_value";
    /**
     * Holds the Test row id that TestSample.testId carries; CREATE_TABLE declares it as a plain
     * INTEGER with no REFERENCES clause.
     */
    public static final String TESTIDFK = "test_id_fk";
    public static final String SAMPLESTEP = "sample_step";

    public static final String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " ("
            + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + HEARTRATE + " INTEGER, "
            + LACTICACID + " FLOAT, "
            + SAMPLEINDEX + " INTEGER, "
            + SAMPLEINTERVAL + " FLOAT, "
            + SAMPLEVALUE + " FLOAT, "
            + TESTIDFK + " INTEGER, "
            + SAMPLESTEP + " FLOAT);";

    /**
     * COLUMNS and COLUMN_TYPES each have eight entries, matching CREATE_TABLE in order. A new
     * column needs an entry at the same position in all three.
     */
    public static final String COLUMNS[] = {
            TestSamplesColumns._ID,
            TestSamplesColumns.HEARTRATE,
            TestSamplesColumns.LACTICACID,
            TestSamplesColumns.SAMPLEINDEX,
            TestSamplesColumns.SAMPLEINTERVAL,
            TestSamplesColumns.SAMPLEVALUE,
            TestSamplesColumns.TESTIDFK,
            TestSamplesColumns.SAMPLESTEP
    };

    // type codes of the columns, in the order of COLUMNS
    public static final byte COLUMN_TYPES[] = {
            1,
            2,
            3,
            2,
            3,
            3,
            1,
            3
    };
}
