/*
 * Defines the sessionsamples SQLite table as constants: column names, a content URI, two MIME type
 * strings, the CREATE TABLE statement, and the parallel COLUMNS and COLUMN_TYPES arrays of
 * twenty-six entries each. Unlike the other tables here, it has no rid or synctime column. The
 * only column that must be filled on insert is SESSIONIDFK. COLUMNS, COLUMN_TYPES and CREATE_TABLE
 * all list the columns in the same order, so a new column has to be placed identically in all
 * three.
 */
package ch.bribedex.sphcycling.content;

import android.net.Uri;
import android.provider.BaseColumns;

public interface SessionSamplesColumns extends BaseColumns {

	public static final String TABLE_NAME = "sessionsamples";
	public static final String TABLE_NAME_BACKUP = "sessionsamples_bu";

	public static final String ALTITUDE = "altitude";
	public static final String CALORIES = "calories";
	public static final String HEARTRATE = "heart_rate";
	public static final String LATITUDE = "latitude";
	public static final String LONGITUDE = "longitude";
	public static final String SLOPE = "slope";
	public static final String SPEED = "speed";
	public static final String CADENCE = "cadence";
	public static final String TEMPERATURE = "temperature";
	public static final String TIMESTAMP = "timestamp";
	public static final String TIMESTAMPRELATIVE = "timestamp_relative";
	/**
	 * The table declares this column NOT NULL, so SQLite rejects an insert that omits it; every
	 * other column in this table accepts null.
	 */
	public static final String SESSIONIDFK = "session_id_fk";
	public static final String ACCURACY = "accuracy";
	public static final String BEARING = "bearing";
	public static final String ENERGYTOTAL = "energy_total";
	public static final String POWER = "power";
	public static final String WINDPOWER = "wind_power";
	public static final String WINDDIRECTION = "wind_direction";
	public static final String LAP = "lap";
	/**
	 * Unlike SESSIONIDFK, this column has no NOT NULL constraint, so a sample can be stored
	 * without a value here.
	 */
	public static final String SUBSESSIONIDFK = "subsession_id_fk";
	public static final String DISTANCE = "distance";
	public static final String PARTIALPAUSETOT = "partial_pause_tot";
	public static final String PARTIALPAUSEPRE = "partial_pause_pre";
	public static final String PARTIALPAUSEPOST = "partial_pause_post";
	public static final String SENSOR = "sensor";

	/**
	 * The URI is the table name appended to the app's content authority, so renaming TABLE_NAME
	 * changes it.
	 */
	public static final Uri CONTENT_URI = Uri.parse("content://ch.bribedex.sphcycling/" + TABLE_NAME);

	public static final String CONTENT_TYPE = "vnd.tda.cursor.dir/vnd.tda.sessionsample";
	public static final String CONTENT_ITEMTYPE = "vnd.tda.cursor.item/vnd.tda.sessionsample";

	public static final String DEFAULT_SORT_ORDER = _ID;

	/**
	 * Twenty-six names, beginning with _ID and ending with SENSOR, in the same order as the column
	 * definitions in CREATE_TABLE.
	 */
	public static final String[] COLUMNS = {
			SessionSamplesColumns._ID, SessionSamplesColumns.ALTITUDE, SessionSamplesColumns.CALORIES,
			SessionSamplesColumns.HEARTRATE, SessionSamplesColumns.LATITUDE, SessionSamplesColumns.LONGITUDE, SessionSamplesColumns.SLOPE,
			SessionSamplesColumns.SPEED, SessionSamplesColumns.CADENCE, SessionSamplesColumns.TEMPERATURE, SessionSamplesColumns.TIMESTAMP,
			SessionSamplesColumns.TIMESTAMPRELATIVE, SessionSamplesColumns.SESSIONIDFK, SessionSamplesColumns.ACCURACY, SessionSamplesColumns.BEARING,
			SessionSamplesColumns.ENERGYTOTAL, SessionSamplesColumns.POWER, SessionSamplesColumns.WINDPOWER, SessionSamplesColumns.WINDDIRECTION,
			SessionSamplesColumns.LAP, SessionSamplesColumns.SUBSESSIONIDFK, SessionSamplesColumns.DISTANCE, SessionSamplesColumns.PARTIALPAUSETOT,
			SessionSamplesColumns.PARTIALPAUSEPRE, SessionSamplesColumns.PARTIALPAUSEPOST, SessionSamplesColumns.SENSOR
	};

	/**
	 * Index i holds the code for COLUMNS[i]. The codes do not follow the SQL types alone: LATITUDE
	 * and LONGITUDE get 4, while ALTITUDE gets 3, yet the table declares all three FLOAT. SENSOR
	 * at index 25 has code 6, which no other column in these interfaces uses.
	 */
	public static final byte[] COLUMN_TYPES = {
			1,// _ID
			3,// ALTITUDE
			3,// CALORIES
			2,// HEARTRATE
			4,// LATITUDE
			4,// LONGITUDE
			3,// SLOPE
			3,// SPEED
			2,// CADENCE
			3,// TEMPERATURE
			1,// TIMESTAMP
			1,// TIMESTAMPRELATIVE
			1,// SESSIONID
			2,// ACCURACY
			3,// BEARING
			3,// ENERGYTOTAL
			3,// POWER
			3,// WINDPOWER
			3,// WINDDIRECTION
			2,// LAP
			1,// SUBSESSIONIDFK
			3,// DISTANCE
			2,// PARTIALPAUSETOT
			2,// PARTIALPAUSEPRE
			2,// PARTIALPAUSEPOST
			6 // SENSOR
	};

	/**
	 * SENSOR is declared BLOB, the only binary column in this table. AUTOINCREMENT prevents reuse
	 * of a deleted sample's _id.
	 */
	public static final String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME
	+ " (" + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + ALTITUDE
	+ " FLOAT, " + CALORIES + " FLOAT, " + HEARTRATE
	+ " INTEGER, " + LATITUDE + " FLOAT, " + LONGITUDE
	+ " FLOAT, " + SLOPE + " FLOAT, " + SPEED
	+ " FLOAT, " + CADENCE + " INTEGER, " + TEMPERATURE
	+ " FLOAT, " + TIMESTAMP + " INTEGER, "
	+ TIMESTAMPRELATIVE + " INTEGER, " + SESSIONIDFK
	+ " INTEGER NOT NULL, " + ACCURACY + " INTEGER, "
	+ BEARING + " FLOAT, " + ENERGYTOTAL + " FLOAT, "
	+ POWER + " FLOAT, " + WINDPOWER + " FLOAT, "
	+ WINDDIRECTION + " FLOAT, " + LAP + " INTEGER, "
	+ SUBSESSIONIDFK + " INTEGER, " + DISTANCE + " FLOAT, "
	+ PARTIALPAUSETOT + " INTEGER, " + PARTIALPAUSEPRE + " INTEGER, "
	+ PARTIALPAUSEPOST + " INTEGER, " 
	+ SENSOR + " BLOB"
	+ ");";
}
