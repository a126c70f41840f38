/*
 * Defines the equipments table contract: the table name, content URI and MIME types, the column
 * names, a parallel array of per-column codes and the CREATE TABLE statement.
 */
package ch.bribedex.sphcycling.content;

import android.net.Uri;
import android.provider.BaseColumns;

public interface EquipmentsColumns extends BaseColumns {

  public final static String TABLE_NAME = "equipments";
  public final static String TABLE_NAME_BACKUP = "equipments_bu";
  /**
   * Directory type for a set of rows; CONTENT_ITEMTYPE below is the type for a single row.
   */
  public final static String CONTENT_TYPE = "vnd.tda.cursor.dir/vnd.tda.equipment";
  public final static String CONTENT_ITEMTYPE = "vnd.tda.cursor.item/vnd.tda.equipment";
  /**
   * URI for the whole equipments table under the ch.bribedex.sphcycling authority.
   */
  public final static Uri CONTENT_URI = Uri.parse("content://ch.bribedex.sphcycling/equipments");

  public final static String _RID = "rid";
  public final static String _SYNCTIME = "synctime";
  public final static String TESTINDOORID = "id_test_indoor";
  public final static String TESTOUTDOORID = "id_test_outdoor";
  public final static String DATAINS = "data_ins";
  public final static String DATACALC = "data_calc";
  public final static String NAME = "name";
  public final static String CLOTHINGID = "id_clothing";
  public final static String TOOLCATEGORYID = "id_tool_category";
  public final static String TOOLWEIGHT = "tool_weight";
  public final static String KA = "power_ka";
  public final static String CR = "power_cr";
  public final static String AVAILABLE = "available";
  public final static String DEFAULTCHOICE = "default_choice";
  public final static String WHEELCIRC = "wheel_circ";

  /**
   * Lists _ID first, then the other columns in the same order as CREATE_TABLE.
   */
  public final static String[] COLUMNS = { _ID, _RID, _SYNCTIME, TESTINDOORID, TESTOUTDOORID, DATAINS, DATACALC, NAME, CLOTHINGID, TOOLCATEGORYID, TOOLWEIGHT, KA, CR, AVAILABLE, DEFAULTCHOICE,
      WHEELCIRC };
  
  /**
   * Has sixteen entries, one per name in COLUMNS by position, so both arrays have to change
   * together.
   */
  final static byte[] COLUMN_TYPES = { 1, 1, 1, 1, 1, 1, 1, 5, 2, 2, 3, 3, 3, 2, 2, 3 };
  
  /**
   * Sorts by _id, which SQL orders ascending by default.
   */
  public static final String DEFAULT_SORT_ORDER = _ID;

  /**
   * _id is an autoincrementing primary key, so inserts leave it for the database to assign.
   */
  public final static String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " (" + "_id INTEGER PRIMARY KEY AUTOINCREMENT" + ", " + _RID + " INTEGER" + ", " + _SYNCTIME + " INTEGER" + ", "
      + TESTINDOORID + " INTEGER" + ", " + TESTOUTDOORID + " INTEGER" + ", " + DATAINS + " INTEGER" + ", " + DATACALC + " INTEGER" + ", " + NAME + " STRING" + ", " + CLOTHINGID + " INTEGER"
      + ", " + TOOLCATEGORYID + " INTEGER" + ", " + TOOLWEIGHT + " FLOAT" + ", " + KA + " FLOAT" + ", " + CR + " FLOAT" + ", " + AVAILABLE + " INTEGER" + ", " + DEFAULTCHOICE + " INTEGER" + ", "
      + WHEELCIRC + " FLOAT" + ");";
}
