/*
 * Defines the sessionmodelsubsessions SQLite table as constants: the column names, a content URI,
 * two MIME type strings, the CREATE TABLE statement, and two parallel arrays that name each column
 * and give it a numeric type code. COLUMNS, COLUMN_TYPES and CREATE_TABLE all list the same
 * sixteen columns in the same order, so a new column has to go in at the same position in all
 * three places.
 */
package ch.bribedex.sphcycling.content;

import android.net.Uri;
import android.provider.BaseColumns;

public interface SessionModelSubsessionsColumns extends BaseColumns {

  public static final String TABLE_NAME = "sessionmodelsubsessions";
  public static final String TABLE_NAME_BACKUP = "sessionmodelsubsessions_bu";

  public static final String _RID = "rid";

  public static final String _STIME = "synctime";

  /**
   * The stored column text is session_id, so raw SQL must use that string; the constant with the
   * same name in SessionsColumns maps to session_model_id instead.
   */
  public static final String SESSIONMODELID = "session_id";
  public static final String SUBSESSIONMODELID = "subsession_model_id";

  public static final String NAME = "name";
  public static final String DESCRIPTION = "description";

  public static final String SUBSESSIONTYPE = "subsession_type";
  public static final String SUBSESSIONVALUEMIN = "subsession_value_min";
  public static final String SUBSESSIONVALUEMAX = "subsession_value_max";
  public static final String SUBSESSIONVALUEBISMIN = "subsession_value_bis_min";
  public static final String SUBSESSIONVALUEBISMAX = "subsession_value_bis_max";
  public static final String DURATION = "duration";
  public static final String POSITION = "position";

  public static final String ADDING = "adding";
  public static final String REMOVING = "removing";

  /**
   * The URI is built by appending TABLE_NAME to the content scheme and authority, so renaming the
   * table also changes this URI.
   */
  public static final Uri CONTENT_URI = Uri.parse("content://ch.bribedex.sphcycling/"+TABLE_NAME);

  public static final String CONTENT_TYPE = "vnd.tda.cursor.dir/vnd.tda.sessionmodelsubsession";
  public static final String CONTENT_ITEMTYPE = "vnd.tda.cursor.item/vnd.tda.sessionmodelsubsession";

  public static final String DEFAULT_SORT_ORDER = _ID;

  public static final String[] COLUMNS = {
    _ID, _RID, _STIME,
    SESSIONMODELID,
    SUBSESSIONMODELID,
    NAME, DESCRIPTION,
    SUBSESSIONTYPE,
    SUBSESSIONVALUEMIN,SUBSESSIONVALUEMAX,
    SUBSESSIONVALUEBISMIN,SUBSESSIONVALUEBISMAX,
    DURATION, POSITION,
    ADDING, REMOVING
  };

  /**
   * Index i holds the code for COLUMNS[i]; for example, index 5 is NAME and carries 5. Both arrays
   * have sixteen entries, and a length mismatch would pair every later column with the wrong code.
   */
  public static final byte[] COLUMN_TYPES = {
    1, 1, 1,
    1, // SESSIONMODELID
    1, // SUBSESSIONMODELID
    5, 5, // NAME, DESCRIPTION
    2, // SUBSESSIONTYPE
    3, 3, // SUBSESSIONVALUEMIN,SUBSESSIONVALUEMAX
    3, 3, // SUBSESSIONVALUEBISMIN,SUBSESSIONVALUEBISMAX
    2, // DURATION
    2, // POSITION
    2, 2 // ADDING,REMOVING
  };

  /**
   * AUTOINCREMENT stops SQLite from reusing the _id of a deleted row, and with no IF NOT EXISTS
   * the statement fails when the table already exists.
   */
  public static final String CREATE_TABLE = "CREATE TABLE "+TABLE_NAME
                                                  +" ("
  +_ID+" INTEGER PRIMARY KEY AUTOINCREMENT, "
  +_RID+" INTEGER, "
  +_STIME+" INTEGER, "
  +SESSIONMODELID+" INTEGER, "
  +SUBSESSIONMODELID+" INTEGER, "
  +NAME+" STRING, "
  +DESCRIPTION+" STRING, "
  +SUBSESSIONTYPE+" INTEGER, "
  +SUBSESSIONVALUEMIN+" FLOAT, "
  +SUBSESSIONVALUEMAX+" FLOAT, "
  +SUBSESSIONVALUEBISMIN+" FLOAT, "
  +SUBSESSIONVALUEBISMAX+" FLOAT, "
  +DURATION+" INTEGER, "
  +POSITION+" INTEGER, "
  +ADDING+" INTEGER, "
  +REMOVING+" INTEGER);";

}
