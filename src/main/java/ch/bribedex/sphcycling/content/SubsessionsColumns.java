/*
 * Gathers the names that bind stored subsessions to SQLite and to a content provider: table and
 * column names, the create statement, the URI and the MIME types. Besides the value columns it
 * shares with the models table, each row has user, session and model id columns, expected and real
 * durations, a position, and first and last ids.
 */
package ch.bribedex.sphcycling.content;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Subsession table columns.
 *
 */
public interface SubsessionsColumns extends BaseColumns {
	public final static String TABLE_NAME = "sessionsubsessions";
	public final static String TABLE_NAME_BACKUP = "sessionsubsessions_bu";
	/**
	 * As in the models table, this default orders rows by the inherited _id key.
	 */
	public final static String DEFAULT_SORT_ORDER = _ID;
	public final static String _RID = "rid";
	public final static String USERID = "user_id";
	public final static String SESSIONID = "session_id";
	public final static String SUBSESSIONMODELID = "subsession_model_id";
	public final static String NAME = "name";
	public final static String DESCRIPTION = "description";
	public final static String SUBSESSIONTYPE = "subsession_type";
	public final static String SUBSESSIONVALUEMIN = "subsession_value_min";
	public final static String SUBSESSIONVALUEMAX = "subsession_value_max";
	public final static String SUBSESSIONVALUEBISMIN = "subsession_value_bis_min";
	public final static String SUBSESSIONVALUEBISMAX = "subsession_value_bis_max";
	public final static String DURATIONEXPECTED = "duration_expected";
	public final static String DURATIONREAL = "duration_real";
	public final static String POSITION = "position";
	public final static String FIRSTID = "first_id";
	public final static String LASTID = "last_id";
	
	/**
	 * The column names are typed out in this statement, not taken from the constants, so both must
	 * change together, and the literal order must match COLUMNS.
	 */
	public final static String CREATE_TABLE ="CREATE TABLE "+TABLE_NAME+" (_id INTEGER PRIMARY KEY AUTOINCREMENT, rid INTEGER, user_id INTEGER, session_id INTEGER, subsession_model_id INTEGER, name STRING, description STRING, subsession_type INTEGER, subsession_value_min FLOAT, subsession_value_max FLOAT, subsession_value_bis_min FLOAT, subsession_value_bis_max FLOAT, duration_expected INTEGER, duration_real INTEGER, position INTEGER, first_id INTEGER, last_id INTEGER);";

	/**
	 * The authority is the same as in the models table's URI, and only the final path segment, the
	 * table name, tells the two apart.
	 */
	public final static Uri CONTENT_URI = Uri.parse("content://ch.bribedex.sphcycling/" + TABLE_NAME);
	public final static String CONTENT_TYPE = "vnd.tda.cursor.dir/vnd.tda.sessionsubsession";
	public final static String CONTENT_ITEMTYPE = "vnd.tda.cursor.item/vnd.tda.sessionsubsession";
	
	/**
	 * The 17 entries line up by index with the 17 codes in COLUMN_TYPES, so an edit to one array
	 * needs the matching edit to the other.
	 */
	public final static String COLUMNS[] = { _ID, _RID, USERID, SESSIONID, SUBSESSIONMODELID, NAME, DESCRIPTION, SUBSESSIONTYPE, SUBSESSIONVALUEMIN, SUBSESSIONVALUEMAX, SUBSESSIONVALUEBISMIN, SUBSESSIONVALUEBISMAX, DURATIONEXPECTED, DURATIONREAL, POSITION, FIRSTID, LASTID };
	// Column type codes, one per entry of COLUMNS
	public final static byte COLUMN_TYPES[] = { 1, 1, 1, 1, 1, 5, 5, 2, 3, 3, 3, 3, 2, 2, 2, 1, 1 };
}
