/*
 * Defines the statistics SQLite table as constants: column names, a content URI built from the
 * table name, two MIME type strings, the CREATE TABLE statement, and the parallel COLUMNS and
 * COLUMN_TYPES arrays of ten entries each. The arrays and the statement share one column order,
 * and unlike the sessions table there is no rid column.
 */
package ch.bribedex.sphcycling.content;

import android.net.Uri;
import android.provider.BaseColumns;

public interface StatisticsColumns extends BaseColumns {

	public static final String TABLE_NAME = "statistics";
	public static final String TABLE_NAME_BACKUP = "statistics_bu";
	/**
	 * The text synctime matches the synctime columns of the other tables.
	 */
	public static final String _SYNCTIME = "synctime";
	public static final String TYPE = "type";
	public static final String SESSIONCOUNT = "session_count";
	public static final String TIMETOTAL = "time_total";
	public static final String DISTANCETOTAL = "distance_total";
	public static final String CALORIESTOTAL = "calories_total";
	public static final String ENERGYTOTAL = "energy_total";
	public static final String TIMEMAX = "time_max";
	public static final String DISTANCEMAX = "distance_max";

	public static final Uri CONTENT_URI = Uri.parse("content://ch.bribedex.sphcycling/" + TABLE_NAME);

	public static final String CONTENT_TYPE = "vnd.tda.cursor.dir/vnd.tda.statistic";
	public static final String CONTENT_ITEMTYPE = "vnd.tda.cursor.item/vnd.tda.statistic";

	public static final String DEFAULT_SORT_ORDER = _ID;

	public static final String[] COLUMNS = {
			StatisticsColumns._ID,
			StatisticsColumns._SYNCTIME,
			StatisticsColumns.TYPE,
			StatisticsColumns.SESSIONCOUNT,
			StatisticsColumns.TIMETOTAL,
			StatisticsColumns.DISTANCETOTAL,
			StatisticsColumns.CALORIESTOTAL,
			StatisticsColumns.ENERGYTOTAL,
			StatisticsColumns.TIMEMAX,
			StatisticsColumns.DISTANCEMAX
	};

	/**
	 * Index i is the code for COLUMNS[i]; for example, index 2 is TYPE with code 5, and index 9 is
	 * DISTANCEMAX with code 3.
	 */
	public static final byte[] COLUMN_TYPES = {
			1,1,
			5,
			2,2,
			3,3,3,
			2,3
	};

	/**
	 * Columns are declared in COLUMNS order; AUTOINCREMENT prevents _id reuse, and the statement
	 * fails if the table already exists.
	 */
	public static final String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME
	+ " ("
	+ _ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
	+ _SYNCTIME + " INTEGER, "
	+ TYPE + " STRING, "
	+ SESSIONCOUNT + " INTEGER, "
	+ TIMETOTAL + " INTEGER, "
	+ DISTANCETOTAL + " FLOAT, "
	+ CALORIESTOTAL + " FLOAT, "
	+ ENERGYTOTAL + " FLOAT, "
	+ TIMEMAX + " INTEGER, "
	+ DISTANCEMAX + " FLOAT"
	+ ");";
}
