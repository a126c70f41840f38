/*
 * Defines the pathpoints table contract: the table name, content URI and MIME types, the column
 * names, a matching array of column codes and the CREATE TABLE statement.
 */
package ch.bribedex.sphcycling.content;

import android.net.Uri;
import android.provider.BaseColumns;

public interface PathPointsColumns extends BaseColumns {
  public final static String TABLE_NAME = "pathpoints";
  public final static String TABLE_NAME_BACKUP = "pathpoints_bu";
  public final static String CONTENT_TYPE = "vnd.tda.cursor.dir/vnd.tda.pathpoint";
  public final static String CONTENT_ITEMTYPE = "vnd.tda.cursor.item/vnd.tda.pathpoint";
  public final static Uri CONTENT_URI = Uri.parse("content://ch.bribedex.sphcycling/pathpoints");

  /**
   * Plain INTEGER column in CREATE_TABLE, with no foreign-key constraint declared.
   */
  public final static String PATHID = "path_id";
  public static final String LATITUDE = "latitude";
  public static final String LONGITUDE = "longitude";
  public static final String ALTITUDE = "altitude";
  public static final String POSITION = "position";

  public final static String[] COLUMNS = { _ID, PATHID, LATITUDE, LONGITUDE, ALTITUDE, POSITION };

  /**
   * Six entries, one per name in COLUMNS by position.
   */
  final static byte[] COLUMN_TYPES = { 1, 1, 4, 4, 2, 2 };
  
  /**
   * Ascending _id order by SQL default.
   */
  public static final String DEFAULT_SORT_ORDER = _ID;

  /**
   * _id is assigned by the database through AUTOINCREMENT.
   */
  public final static String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " (" + "_id INTEGER PRIMARY KEY AUTOINCREMENT" + ", " + PATHID + " INTEGER" + ", " + LATITUDE + " FLOAT" + ", "
      + LONGITUDE + " FLOAT" + ", " + ALTITUDE + " INTEGER"+ ", " + POSITION + " INTEGER" + ");";
}
