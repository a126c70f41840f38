package ch.bribedex.sphcycling.content;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Contract definition for the Circuit Laps Table. This interface should act as the
 * DAO for the table definition.
 */
public interface CircuitLapsColumns extends BaseColumns {
	String TABLE_NAME = "circuitlaps";
	/**
	 * Name for a backup copy of this table.
	 */
	String TABLE_NAME_BACKUP = "circuitlaps_bu";
	
	Uri CONTENT_URI = Uri.parse("content://ch.bribedex.sphcycling/"+ TABLE_NAME);
	
	String CONTENT_TYPE = 
			// Prefix for list 
			"vnd.tda.cursor.dir" +  
			// Vendor specific type identifier 
			"/vnd.tda." + TABLE_NAME; 
	String CONTENT_ITEMTYPE = 
			// Prefix for list item 
			"vnd.tda.cursor.item" +  
			// Vendor specific type identifier 
			"/vnd.tda." + TABLE_NAME; 
	
	/**
	 * Column Names
	 */
	String LAPCOUNTER = "lap_counter";
	String LAPTIME = "lap_time";
	/**
	 * Holds the owning session's id. CREATE_TABLE declares no FOREIGN KEY, so nothing in the
	 * database enforces this link.
	 */
	String SESSIONIDFK = "session_id_fk";
	
	/**
	 * Create Statement for Circuit Laps Table
	 */
	String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME +" ("+
			_ID+ " INTEGER PRIMARY KEY AUTOINCREMENT, "+
			LAPCOUNTER + " INTEGER, "+
			LAPTIME + " INTEGER, "+
			SESSIONIDFK + " INTEGER"+
			");";
	
	/**
	 * _ID is AUTOINCREMENT, so sorting by it returns laps in insertion order.
	 */
	String DEFAULT_SORT_ORDER = _ID;
	
	/**
	 * The different available columns
	 */
	String[] COLUMNS = {_ID,LAPCOUNTER,LAPTIME,SESSIONIDFK};
	
	/**
	 * Matches COLUMNS by index: _ID and session_id_fk are long, the lap counter and time are int.
	 * Keep both arrays the same length and order.
	 */
	byte COLUMN_TYPES[] = {ContentTypeIds.LONG_TYPE_ID, ContentTypeIds.INT_TYPE_ID, ContentTypeIds.INT_TYPE_ID, ContentTypeIds.LONG_TYPE_ID};

}
