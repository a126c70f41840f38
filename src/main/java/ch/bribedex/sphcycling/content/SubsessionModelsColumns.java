/*
 * Gathers the names that bind stored subsession models to SQLite and to a content provider: table
 * and column names, the create statement, the URI that reaches the table, and MIME types for a
 * list of rows and for a single row. The interface holds only constants, so any class that
 * implements or references it uses the same spelling of each name.
 */
package ch.bribedex.sphcycling.content;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * SubsessionModel table columns.
 *
 */
public interface SubsessionModelsColumns extends BaseColumns {
	public final static String TABLE_NAME = "sessionsubsessionmodels";
	public final static String TABLE_NAME_BACKUP = "sessionsubsessionmodels_bu";
	/**
	 * When this sort order is used, rows come back ordered by the _id key inherited from
	 * BaseColumns, which AUTOINCREMENT makes rise with each insert.
	 */
	public final static String DEFAULT_SORT_ORDER = _ID;
	public final static String _RID = "rid";
	public final static String _STIME = "synctime";
	public final static String NAME = "name";
	public final static String DESCRIPTION = "description";
	public final static String SUBSESSIONTYPE = "subsession_type";
	public final static String SUBSESSIONVALUEMIN = "subsession_value_min";
	public final static String SUBSESSIONVALUEMAX = "subsession_value_max";
	public final static String SUBSESSIONVALUEBISMIN = "subsession_value_bis_min";
	public final static String SUBSESSIONVALUEBISMAX = "subsession_value_bis_max";
	public final static String DURATION = "duration";
	public final static String STATUS = "status";
	public final static String TOBEDELETED = "to_be_deleted";
	
	/**
	 * The column names in this statement are typed out rather than built from the constants above,
	 * so renaming a constant needs the same change here.
	 */
	public final static String CREATE_TABLE ="CREATE TABLE "+TABLE_NAME+" (_id INTEGER PRIMARY KEY AUTOINCREMENT, rid INTEGER, synctime INTEGER, name STRING, description STRING, subsession_type INTEGER, subsession_value_min FLOAT, subsession_value_max FLOAT, subsession_value_bis_min FLOAT, subsession_value_bis_max FLOAT, duration INTEGER, status INTEGER, to_be_deleted INTEGER);";
	
	public final static Uri CONTENT_URI = Uri.parse("content://ch.bribedex.sphcycling/" + TABLE_NAME);
	public final static String CONTENT_TYPE = "vnd.tda.cursor.dir/vnd.tda.sessionsubsessionmodel";
	public final static String CONTENT_ITEMTYPE = "vnd.tda.cursor.item/vnd.tda.sessionsubsessionmodel";
	
	/**
	 * Entries follow the column order of CREATE_TABLE, and COLUMN_TYPES pairs with this array by
	 * index, so add, remove or move entries in both together.
	 */
	public final static String COLUMNS[] = { _ID, _RID, _STIME, NAME, DESCRIPTION, SUBSESSIONTYPE, SUBSESSIONVALUEMIN, SUBSESSIONVALUEMAX, SUBSESSIONVALUEBISMIN, SUBSESSIONVALUEBISMAX, DURATION, STATUS, TOBEDELETED };
	// Column type codes, one per entry of COLUMNS
	public final static byte COLUMN_TYPES[] = { 1, 1, 1, 5, 5, 2, 3, 3, 3, 3, 2, 2, 2 };
}
