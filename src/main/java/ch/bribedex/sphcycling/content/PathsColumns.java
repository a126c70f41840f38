/*
 * Declares the names and layout of a SQLite "paths" table and how it is published through a
 * content provider. The CREATE_TABLE statement and the COLUMNS array are both built from the same
 * column-name constants, in the same order, and COLUMN_TYPES pairs one code with each COLUMNS
 * entry by index. _ID comes from BaseColumns, so the table's key column matches the name Android
 * cursors and adapters expect. Adding, removing or reordering a column means changing
 * CREATE_TABLE, COLUMNS and COLUMN_TYPES together, or the indexes stop lining up.
 */
package ch.bribedex.sphcycling.content;

import android.net.Uri;
import android.provider.BaseColumns;

public interface PathsColumns extends BaseColumns {

	public static final String TABLE_NAME = "paths";
	
	/**
	 * A second table name kept beside TABLE_NAME; CREATE_TABLE below only builds TABLE_NAME, so
	 * any table with this name needs its own statement.
	 */
	public static final String TABLE_NAME_BACKUP = "paths_bu";

    /**
     * The "dir" type describes a result with many path rows and the "item" type a single row,
     * following Android's cursor.dir / cursor.item MIME convention.
     */
    public static final String CONTENT_TYPE = "vnd.tda.cursor.dir/vnd.tda.path";
    public static final String CONTENT_ITEMTYPE = "vnd.tda.cursor.item/vnd.tda.path";
    /**
     * Parsed once when the interface is initialised; the authority and the "paths" segment must
     * match what the provider registers, or resolver calls on this Uri find no provider.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://ch.bribedex.sphcycling/paths");

    /**
     * Ordering by _ID alone sorts ascending by default in SQL, so rows come back in insertion
     * order of their generated keys.
     */
    public static final String DEFAULT_SORT_ORDER = _ID;
    
	public static final String _RID = "rid";
	public static final String _SYNCTIME = "synctime";
	public static final String SESSIONID = "session_id";
    public static final String DATAINS = "data_ins";
    public static final String DATAUPD = "data_upd";
    public static final String NAME = "name";
    public static final String DESCRIPTION = "description";
    public static final String ELEVATIONGAIN = "elevation_gain";
    public static final String EXECUTIONSCOUNT = "executions_count";
    public static final String TIMEMIN = "time_min";
    public static final String TIMEAVERAGE = "time_average";
    public static final String TIMEMAX = "time_max";
    public static final String DISTANCETOTAL = "distance_total";
    public static final String SPEEDAVERAGE = "speed_average";
    public static final String POWERAVERAGE = "power_average";
    public static final String VOTE = "vote";
    public static final String SPORTSOURCEID = "sport_id_source";
    public static final String PRIVACY = "privacy";
    public static final String IMPORTED = "imported";
    public static final String TOBEDELETED = "to_be_deleted";
    public static final String FIRSTID = "first_id";
    public static final String LASTID = "last_id";
    
    /**
     * _ID is INTEGER PRIMARY KEY AUTOINCREMENT, so SQLite assigns it on insert and does not hand
     * out an id again after its row is deleted; every other column has no NOT NULL or default, so
     * an insert that leaves one out stores NULL there.
     */
    public static final String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " (" + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " 
    									+ _RID + " INTEGER, " 
    									+ _SYNCTIME + " INTEGER, " 
    									+ SESSIONID + " INTEGER, " 
										+ DATAINS + " INTEGER, " 
									    + DATAUPD + " INTEGER, " 
    									+ NAME + " STRING, " 
    									+ DESCRIPTION + " STRING, " 
    									+ ELEVATIONGAIN + " INTEGER, " 
    									+ EXECUTIONSCOUNT + " INTEGER, " 
    									+ TIMEMIN + " INTEGER, " 
    									+ TIMEAVERAGE + " INTEGER, " 
    									+ TIMEMAX + " INTEGER, " 
    									+ DISTANCETOTAL + " FLOAT, " 
    									+ SPEEDAVERAGE + " FLOAT, "
    									+ POWERAVERAGE + " FLOAT, "
    									+ VOTE + " INTEGER, "
    									+ SPORTSOURCEID + " INTEGER, "
    									+ PRIVACY + " INTEGER, " 
    								    + IMPORTED + " INTEGER, "
    									+ TOBEDELETED + " INTEGER, "
    									+ FIRSTID + " INTEGER, "
    									+ LASTID + " INTEGER" + ");";
    
    /**
     * Projection of all 23 columns, in the same order as CREATE_TABLE, starting with _ID; indexes
     * into this array are the indexes used in COLUMN_TYPES.
     */
    public static final String[] COLUMNS = { _ID, 
    											_RID,
    											_SYNCTIME,
    											SESSIONID, 
				    							DATAINS, 
				    						    DATAUPD, 
    											NAME, 
    											DESCRIPTION, 
    											ELEVATIONGAIN, 
    											EXECUTIONSCOUNT, 
    											TIMEMIN,
    											TIMEAVERAGE,
    											TIMEMAX,
    											DISTANCETOTAL,
    											SPEEDAVERAGE,
    											POWERAVERAGE,
    											VOTE, 
    											SPORTSOURCEID,
    											PRIVACY,
								    			IMPORTED,
								    			TOBEDELETED,
								    			FIRSTID,
								    			LASTID};
    
    /**
     * One code per COLUMNS entry, matched by position, so the array must stay 23 long; for example
     * index 6 (NAME) and index 7 (DESCRIPTION) hold 5, and index 13 (DISTANCETOTAL) holds 3.
     */
    public static final byte[] COLUMN_TYPES = { 1, 
    												1, 
    												1,
    												1, 
    												1, 
    												1, 
    												5, 
    												5, 
    												2,
    												2,
    												2,
    												2,
    												2,
    												3,
    												3,
    												3,
    												2,
    												1,
    												2,
    												1,
    												2,
    												1,
    												1 };
	
}
