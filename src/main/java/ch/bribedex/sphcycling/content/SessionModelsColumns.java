/*
 * Defines the sessionmodels SQLite table as constants: column names, a content URI built from the
 * table name, two MIME type strings, the CREATE TABLE statement, and two parallel arrays pairing
 * each of the eleven columns with a numeric type code. The arrays and the statement list the
 * columns in one shared order.
 */
package ch.bribedex.sphcycling.content;

import android.net.Uri;
import android.provider.BaseColumns;

public interface SessionModelsColumns extends BaseColumns {

  public static final String TABLE_NAME = "sessionmodels";
  public static final String TABLE_NAME_BACKUP = "sessionmodels_bu";

  public static final String _RID = "rid";

  public static final String _STIME = "synctime";

  public static final String DATAINS = "data_ins";

  public static final String NAME = "name";
  public static final String DURATION = "duration";
  public static final String EFFORTESTIMATION = "effort_estimation";
  public static final String TOBEDELETED = "to_be_deleted";

  public static final String SUBSESSIONSCOUNT = "subsessions_count";
  public static final String FIRSTID = "first_id";
  public static final String LASTID = "last_id";

  public static final Uri CONTENT_URI = Uri.parse("content://ch.bribedex.sphcycling/"+TABLE_NAME);

  public static final String CONTENT_TYPE = "vnd.tda.cursor.dir/vnd.tda.sessionmodel";
  public static final String CONTENT_ITEMTYPE = "vnd.tda.cursor.item/vnd.tda.sessionmodel";

  /**
   * _ID comes from BaseColumns, and SQLite sorts ascending when no direction is given, so rows
   * come back in _id order.
   */
  public static final String DEFAULT_SORT_ORDER = _ID;

  public static final String[] COLUMNS = {
    _ID, _RID, _STIME,
    DATAINS, NAME,
    DURATION,EFFORTESTIMATION,
    TOBEDELETED,
    SUBSESSIONSCOUNT,
    FIRSTID,
    LASTID
  };

  /**
   * Each entry is the code for the column at the same index in COLUMNS; for example, index 4 is
   * NAME with code 5, and both arrays must stay eleven long.
   */
  public static final byte[] COLUMN_TYPES = {
    1, 1, 1,
    1, // DATAINS
    5, // NAME
    2, // DURATION
    2, // EFFORTESTIMATION
    2, // TOBEDELETED
    2, // SUBSESSIONSCOUNT
    1, // FIRSTID
    1 // LASTID
  };

  /**
   * Columns appear in COLUMNS order; without IF NOT EXISTS, running this against an existing table
   * fails.
   */
  public static final String CREATE_TABLE = "CREATE TABLE "+TABLE_NAME
                                                  +" ("
  +_ID+" INTEGER PRIMARY KEY AUTOINCREMENT, "
  +_RID+" INTEGER, "
  +_STIME+" INTEGER, "
  +DATAINS+" INTEGER, "
  +NAME+" STRING, "
  +DURATION+" INTEGER, "
  +EFFORTESTIMATION+" INTEGER, "
  +TOBEDELETED+" INTEGER, "
  +SUBSESSIONSCOUNT+" INTEGER, "
  +FIRSTID+" INTEGER, "
  +LASTID+" INTEGER);";

}
