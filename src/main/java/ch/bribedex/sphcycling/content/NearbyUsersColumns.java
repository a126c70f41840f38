/*
 * Defines the nearbyusers table contract: the table name, content URI and MIME types, the column
 * names, a matching array of column codes and the CREATE TABLE statement.
 */
package ch.bribedex.sphcycling.content;

import android.net.Uri;
import android.provider.BaseColumns;

public interface NearbyUsersColumns extends BaseColumns {
  public final static String TABLE_NAME = "nearbyusers";
  public final static String TABLE_NAME_BACKUP = "nearbyusers_bu";
  public final static String CONTENT_TYPE = "vnd.tda.cursor.dir/vnd.tda.nearbyuser";
  public final static String CONTENT_ITEMTYPE = "vnd.tda.cursor.item/vnd.tda.nearbyuser";
  public final static Uri CONTENT_URI = Uri.parse("content://ch.bribedex.sphcycling/nearbyusers");

  public final static String _RID = "rid";
  
  public final static String NAME = "name";
  public static final String SURNAME = "surname";
  public static final String SPORTIDS = "sport_ids";
  public static final String USERLEVEL = "user_level";
  public static final String LASTUSAGE = "last_usage";

  /**
   * Holds seven names in CREATE_TABLE order, and COLUMN_TYPES below has one entry for each by
   * position.
   */
  public final static String[] COLUMNS = { _ID, _RID, NAME, SURNAME, SPORTIDS, USERLEVEL, LASTUSAGE};

  final static byte[] COLUMN_TYPES = { 1, 1, 5, 5, 5, 2, 5 };
  
  /**
   * Rows sort by _id, ascending by SQL default.
   */
  public static final String DEFAULT_SORT_ORDER = _ID;

  /**
   * _id is assigned by the database through AUTOINCREMENT, so inserts should omit it.
   */
  public final static String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " (" + "_id INTEGER PRIMARY KEY AUTOINCREMENT" + ", " + _RID + " INTEGER" + ", " + NAME + " STRING"+ ", " + SURNAME + " STRING" + ", " + SPORTIDS + " STRING"
      + ", " + USERLEVEL + " INTEGER"+ ", " + LASTUSAGE + " STRING" + " );";
}
