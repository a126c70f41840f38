package ch.bribedex.sphcycling.content;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Constants for the weather forecasts storage table 
 * 
 */
public interface WeatherForecastColumns extends BaseColumns
{
    // Table name
    public static final String TABLE_NAME = "weatherforecasts";
    
    // Backup table name
    public static final String TABLE_NAME_BACKUP = TABLE_NAME + "_bu";

    // Table columns
    public static final String TIMESTAMP = "timestamp";
    public static final String SUMMARY = "summary";
    public static final String TEMPERATURE = "temperature";
    public static final String WINDSPEED = "wind_speed";
    public static final String WINDBEARING = "wind_bearing";
    public static final String SESSIONIDFK = "session_id_fk";

    // Table columns types, using SQLiteStatement class type identifiers
    // Includes _ID field
    public final static byte[] COLUMN_TYPES = {1, 1, 5, 3, 3, 3, 1};

    // Includes _ID field
    public static final String[] COLUMNS = 
        new String[] { _ID, TIMESTAMP, SUMMARY, TEMPERATURE, WINDSPEED, WINDBEARING, SESSIONIDFK };

    /** 
     * Sentence to create the database table for weather forecasts. The ID
     * is an integer autoincrement type */
    public static final String CREATE_TABLE = 
        "CREATE TABLE " + TABLE_NAME +
        " (" + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT"
        + ", " + TIMESTAMP + " INTEGER"               
        + ", " + SUMMARY + " STRING"               
        + ", " + TEMPERATURE + " FLOAT"               
        + ", " + WINDSPEED + " FLOAT"               
        + ", " + WINDBEARING + " FLOAT"
        + ", " + SESSIONIDFK + " INTEGER"
        + ");";

    // Access table
    public static final Uri CONTENT_URI = 
        Uri.parse("content://ch.bribedex.sphcycling/" + TABLE_NAME);

    /**
     * MIME type for a query returning many rows; CONTENT_ITEMTYPE is for a single row.
     */
    public static final String CONTENT_TYPE = 
        "vnd.tda.cursor.dir/vnd.tda." + TABLE_NAME;
    
    public static final String CONTENT_ITEMTYPE = 
        "vnd.tda.cursor.item/vnd.tda." + TABLE_NAME;

    /**
     * Ascending _ID, which with AUTOINCREMENT is insertion order.
     */
    public static final String DEFAULT_SORT_ORDER = _ID;
}
