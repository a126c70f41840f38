/*
 * Defines the sessions SQLite table as constants: sixty-one column names, a content URI, two MIME
 * type strings, the CREATE TABLE statement, and the parallel COLUMNS and COLUMN_TYPES arrays.
 * Those two arrays are laid out in rows of equal length, so row n of one lines up with row n of
 * the other. CREATE_TABLE declares the columns in the same order as COLUMNS. The order in which
 * the constants are declared differs, with SLOPE declared before ELEVATION, so that order is not
 * the column order.
 */
package ch.bribedex.sphcycling.content;

import android.net.Uri;
import android.provider.BaseColumns;

public interface SessionsColumns extends BaseColumns {

  public static final String TABLE_NAME = "sessions";
  public static final String TABLE_NAME_BACKUP = "sessions_bu";
  
  /**
   * These hold the same texts, rid and synctime, that the model tables use under the constant
   * names _RID and _STIME.
   */
  public static final String _RID = "rid";
  public static final String _SYNCTIME = "synctime";

  public static final String STARTREAL = "start_real";
  public static final String STARTSCHEDULED = "start_scheduled";
  public static final String STOPREAL = "stop_real";
  public static final String EXECUTED = "executed";

  public static final String WEIGHTAFTER = "weight_after";
  public static final String WEIGHTBEFORE = "weight_before";
  public static final String EFFORTESTIMATION = "effort_estimation";
  public static final String EFFORTREAL = "effort_real";
  public static final String TRAININGLOAD = "training_load";
  public static final String TRAININGID = "training_id";
  public static final String TRAININGCLONETIME = "training_clone_time";
  public static final String TRAININGRELATIVEDISTANCE = "training_relative_distance";

  public static final String SESSIONNAME = "session_name";
  public static final String SESSIONTYPE = "session_type";
  public static final String SESSIONTARGET = "session_target";
  /**
   * The column text is session_model_id, which differs from the session_id text that
   * SessionModelSubsessionsColumns uses for its constant of the same name.
   */
  public static final String SESSIONMODELID = "session_model_id";
  public static final String AUTOMATIC = "automatic";
  public static final String EQUIPMENTID = "equipment_id";

  public static final String TIMEMOVING = "time_moving";
  public static final String TIMETOTAL = "time_total";
  public static final String DISTANCETOTAL = "distance_total";

  /**
   * The four bounds are stored as separate FLOAT columns, each with its own entry in COLUMNS and
   * COLUMN_TYPES.
   */
  public static final String LATITUDEMIN = "latitude_min";
  public static final String LATITUDEMAX = "latitude_max";
  public static final String LONGITUDEMIN = "longitude_min";
  public static final String LONGITUDEMAX = "longitude_max";

  public static final String SPEEDAVERAGE = "speed_average";
  public static final String SPEEDMAX = "speed_max";
  public static final String CADENCEAVERAGE = "cadence_average";
  public static final String CALORIESTOTAL = "calories_total";
  public static final String HEARTRATEMIN = "heartrate_min";
  public static final String HEARTRATEMAX = "heartrate_max";
  public static final String HEARTRATEAVERAGE = "heartrate_average";
  public static final String POWERMIN = "power_min";
  public static final String POWERMAX = "power_max";
  public static final String POWERAVERAGE = "power_average";
  public static final String ENERGYTOTAL = "energy_total";
  
  public static final String SLOPEMIN = "slope_min";
  public static final String SLOPEMAX = "slope_max";
  public static final String ELEVATIONMIN = "elevation_min";
  public static final String ELEVATIONMAX = "elevation_max";
  public static final String ELEVATIONTOTAL = "elevation_total";
  
  public static final String TEMPERATUREAVG = "temperature_avg";
  public static final String WINDPOWERAVG = "wind_power_avg";
  public static final String WINDDIRECTIONAVG = "wind_direction_avg";

  public static final String SAMPLESCOUNT = "samples_count";
  public static final String PATHID = "path_id";
  public static final String GHOSTID = "ghost_id";
  public static final String GHOSTRESULT = "ghost_result";
  
  public static final String GROUNDTYPE = "ground_type";
  public static final String WEATHERTYPE = "weather_type";
  
  public static final String TOBEDELETED = "to_be_deleted";
  public static final String SYNCPOSTEXEC = "sync_post_exec";
  public static final String PRIVACY = "privacy";
  public static final String IMPORTED = "imported";
  
  /**
   * Four INTEGER columns close the table, and they are the last row in both arrays.
   */
  public static final String FIRSTIDSAM = "first_id_sam";
  public static final String LASTIDSAM = "last_id_sam";
  public static final String FIRSTIDSUB = "first_id_sub";
  public static final String LASTIDSUB = "last_id_sub";
  
  /**
   * The URI is TABLE_NAME appended to the app's content authority, so renaming the table changes
   * this URI too.
   */
  public static final Uri CONTENT_URI = Uri.parse("content://ch.bribedex.sphcycling/"+TABLE_NAME);

  /**
   * The two types differ only in the cursor.dir versus cursor.item segment and share the session
   * suffix.
   */
  public static final String CONTENT_TYPE = "vnd.tda.cursor.dir/vnd.tda.session";
  public static final String CONTENT_ITEMTYPE = "vnd.tda.cursor.item/vnd.tda.session";

  /**
   * _ID comes from BaseColumns; SQLite sorts ascending by default, and AUTOINCREMENT makes each
   * new _id larger than any used before, so this order follows insertion.
   */
  public static final String DEFAULT_SORT_ORDER = _ID;

  /**
   * Each row here has the same length as the matching row in COLUMN_TYPES: 3, 4, 4, 4, 6, 3, 4, 4,
   * 3, 4, 3, 2, 3, 4, 2, 4, 4, for 61 in total. Inserting a name in one row without a code in the
   * same row of COLUMN_TYPES shifts every later pairing.
   */
  public static final String[] COLUMNS = {
    SessionsColumns._ID,SessionsColumns._RID,SessionsColumns._SYNCTIME,
    SessionsColumns.STARTREAL,SessionsColumns.STARTSCHEDULED,SessionsColumns.STOPREAL,SessionsColumns.EXECUTED,
    SessionsColumns.WEIGHTAFTER,SessionsColumns.WEIGHTBEFORE,SessionsColumns.EFFORTESTIMATION,SessionsColumns.EFFORTREAL,
    SessionsColumns.TRAININGLOAD,SessionsColumns.TRAININGID,SessionsColumns.TRAININGCLONETIME,SessionsColumns.TRAININGRELATIVEDISTANCE,
    SessionsColumns.SESSIONNAME,SessionsColumns.SESSIONTYPE,SessionsColumns.SESSIONTARGET,SessionsColumns.SESSIONMODELID,SessionsColumns.AUTOMATIC,SessionsColumns.EQUIPMENTID,
    SessionsColumns.TIMEMOVING,SessionsColumns.TIMETOTAL,SessionsColumns.DISTANCETOTAL,
    SessionsColumns.LATITUDEMIN,SessionsColumns.LATITUDEMAX,SessionsColumns.LONGITUDEMIN,SessionsColumns.LONGITUDEMAX,
    SessionsColumns.SPEEDAVERAGE,SessionsColumns.SPEEDMAX,SessionsColumns.CADENCEAVERAGE,SessionsColumns.CALORIESTOTAL,
    SessionsColumns.HEARTRATEMIN,SessionsColumns.HEARTRATEMAX,SessionsColumns.HEARTRATEAVERAGE,
    SessionsColumns.POWERMIN,SessionsColumns.POWERMAX,SessionsColumns.POWERAVERAGE,SessionsColumns.ENERGYTOTAL,
    SessionsColumns.ELEVATIONMIN,SessionsColumns.ELEVATIONMAX,SessionsColumns.ELEVATIONTOTAL,
    SessionsColumns.SLOPEMIN,SessionsColumns.SLOPEMAX,
    SessionsColumns.TEMPERATUREAVG,SessionsColumns.WINDPOWERAVG,SessionsColumns.WINDDIRECTIONAVG,
    SessionsColumns.SAMPLESCOUNT,SessionsColumns.PATHID,SessionsColumns.GHOSTID,SessionsColumns.GHOSTRESULT,
    SessionsColumns.GROUNDTYPE,SessionsColumns.WEATHERTYPE,
    SessionsColumns.TOBEDELETED,SessionsColumns.SYNCPOSTEXEC,SessionsColumns.PRIVACY,SessionsColumns.IMPORTED,
    SessionsColumns.FIRSTIDSAM,SessionsColumns.LASTIDSAM,SessionsColumns.FIRSTIDSUB,SessionsColumns.LASTIDSUB
  };
  
  /**
   * Index i is the code for COLUMNS[i]. For example, the fifth row starts at index 15, where
   * SESSIONNAME gets 5, and the last row covers indexes 57 to 60, where FIRSTIDSAM through
   * LASTIDSUB each get 1.
   */
  public static final byte[] COLUMN_TYPES = {
    1,1,1,
    1,1,1,2,
    3,3,2,2,
    3,1,1,2,
    5,2,3,1,2,1,
    1,1,3,
    4,4,4,4,
    3,3,3,3,
    2,2,3,
    3,3,3,3,
    2,2,2,
    3,3,
    3,3,3,
    2,1,1,2,
    2,2,
    2,2,2,1,
    1,1,1,1
  };

  /**
   * Columns are declared in COLUMNS order. The constant strings become the stored column names, so
   * changing a constant affects only tables created afterwards; a table already on a device keeps
   * the old name. Without IF NOT EXISTS, the statement fails when the table already exists.
   */
  public static final String CREATE_TABLE = "CREATE TABLE "+TABLE_NAME+" ("
  +_ID+" INTEGER PRIMARY KEY AUTOINCREMENT, "
  +_RID+" INTEGER, "
  +_SYNCTIME+" INTEGER, "
  +STARTREAL+" INTEGER, "
  +STARTSCHEDULED+" INTEGER, "
  +STOPREAL+" INTEGER, "
  +EXECUTED+" INTEGER, "
  +WEIGHTAFTER+" FLOAT, "
  +WEIGHTBEFORE+" FLOAT, "
  +EFFORTESTIMATION+" INTEGER, "
  +EFFORTREAL+" INTEGER, "
  +TRAININGLOAD+" FLOAT, "
  +TRAININGID+" INTEGER, "
  +TRAININGCLONETIME+" INTEGER, "
  +TRAININGRELATIVEDISTANCE+" INTEGER, "
  +SESSIONNAME+" STRING, "
  +SESSIONTYPE+" INTEGER, "
  +SESSIONTARGET+" FLOAT, "
  +SESSIONMODELID+" INTEGER, "
  +AUTOMATIC+" INTEGER, "
  +EQUIPMENTID+" INTEGER, "
  +TIMEMOVING+" INTEGER, "
  +TIMETOTAL+" INTEGER, "
  +DISTANCETOTAL+" FLOAT, "
  +LATITUDEMIN+" FLOAT, "
  +LATITUDEMAX+" FLOAT, "
  +LONGITUDEMIN+" FLOAT, "
  +LONGITUDEMAX+" FLOAT, "
  +SPEEDAVERAGE+" FLOAT, "
  +SPEEDMAX+" FLOAT, "
  +CADENCEAVERAGE+" FLOAT, "
  +CALORIESTOTAL+" FLOAT, "
  +HEARTRATEMIN+" INTEGER, "
  +HEARTRATEMAX+" INTEGER, "
  +HEARTRATEAVERAGE+" FLOAT, "
  +POWERMIN+" FLOAT, "
  +POWERMAX+" FLOAT, "
  +POWERAVERAGE+" FLOAT, "
  +ENERGYTOTAL+" FLOAT, "
  +ELEVATIONMIN+" INTEGER, "
  +ELEVATIONMAX+" INTEGER, "
  +ELEVATIONTOTAL+" INTEGER, "
  +SLOPEMIN+" FLOAT, "
  +SLOPEMAX+" FLOAT, "
  +TEMPERATUREAVG+" FLOAT, "
  +WINDPOWERAVG+" FLOAT, "
  +WINDDIRECTIONAVG+" FLOAT, "
  +SAMPLESCOUNT+" INTEGER, "
  +PATHID+" INTEGER, "
  +GHOSTID+" INTEGER, "
  +GHOSTRESULT+" INTEGER, "
  +GROUNDTYPE+" INTEGER, "
  +WEATHERTYPE+" INTEGER, "
  +TOBEDELETED+" INTEGER, "
  +SYNCPOSTEXEC+" INTEGER, "
  +PRIVACY+" INTEGER, "
  +IMPORTED+" INTEGER, "
  +FIRSTIDSAM+" INTEGER, "
  +LASTIDSAM+" INTEGER, "
  +FIRSTIDSUB+" INTEGER, "
  +LASTIDSUB+" INTEGER"
  +");";

}
