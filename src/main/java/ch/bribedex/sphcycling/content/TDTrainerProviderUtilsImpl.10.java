package ch.bribedex.sphcycling.content;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;

import java.util.ArrayList;
import java.util.List;

/**
 * This class maps Statistic, WeatherForecast and NearbyUser objects to and from their provider
 * tables through the ContentResolver, and converts between local ids and remote ids. Methods that
 * build lists or single objects close their own cursors. Cursors returned to callers are theirs to
 * close.
 */
public class TDTrainerProviderUtilsImpl implements TDTrainerProviderUtils
{
    private final ContentResolver contentResolver;

    private Cursor getEquipmentCursor(String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
        return this.contentResolver.query(EquipmentsColumns.CONTENT_URI, projection, selection, selectionArgs, sortOrder);
    }

    /**
     * This reads the row at the cursor's current position without moving or closing the cursor.
     * All ten columns must be in the cursor, or getColumnIndexOrThrow throws. A NULL column leaves
     * that field at the Statistic's own default.
     */
    @Override
    public Statistic createStatistic(Cursor cursor)
    {
        int cursorIndex_id                    = cursor.getColumnIndexOrThrow("_id");
        int cursorIndex_syncTime              = cursor.getColumnIndexOrThrow("synctime");
        int cursorIndex_type                  = cursor.getColumnIndexOrThrow("type");
        int cursorIndex_sessionCount          = cursor.getColumnIndexOrThrow("session_count");
        int cursorIndex_timeTot               = cursor.getColumnIndexOrThrow("time_total");
        int cursorIndex_distanceTot           = cursor.getColumnIndexOrThrow("distance_total");
        int cursorIndex_caloriesTot           = cursor.getColumnIndexOrThrow("calories_total");
        int cursorIndex_energyTot             = cursor.getColumnIndexOrThrow("energy_total");
        int cursorIndex_timeMax               = cursor.getColumnIndexOrThrow("time_max");
        int cursorIndex_distanceMax           = cursor.getColumnIndexOrThrow("distance_max");

        Statistic statistic = new Statistic();

        if (!cursor.isNull(cursorIndex_id))
            statistic.setId(cursor.getLong(cursorIndex_id));
        if (!cursor.isNull(cursorIndex_syncTime))
            statistic.setSyncTime(cursor.getLong(cursorIndex_syncTime));
        if (!cursor.isNull(cursorIndex_type))
            statistic.setType(cursor.getString(cursorIndex_type));
        if (!cursor.isNull(cursorIndex_sessionCount))
            statistic.setSessionCount(cursor.getInt(cursorIndex_sessionCount));
        if (!cursor.isNull(cursorIndex_timeTot))
            statistic.setTimeTotal(cursor.getInt(cursorIndex_timeTot));
        if (!cursor.isNull(cursorIndex_distanceTot))
            statistic.setDistanceTot(cursor.getFloat(cursorIndex_distanceTot));
        if (!cursor.isNull(cursorIndex_caloriesTot))
            statistic.setCaloriesTot(cursor.getFloat(cursorIndex_caloriesTot));
        if (!cursor.isNull(cursorIndex_energyTot))
            statistic.setEnergyTot(cursor.getFloat(cursorIndex_energyTot));
        if (!cursor.isNull(cursorIndex_timeMax))
            statistic.setTimeMax(cursor.getInt(cursorIndex_timeMax));
        if (!cursor.isNull(cursorIndex_distanceMax))
            statistic.setDistanceMax(cursor.getFloat(cursorIndex_distanceMax));

        return statistic;
    }

    @Override
    public void deleteAllStatistics()
    {
        // A null where clause deletes every row of the table.
        this.contentResolver.delete(StatisticsColumns.CONTENT_URI, null, null);
    }

    @Override
    public List<Statistic> getAllStatistics()
    {
        String sortOrder =  "_id";
        Cursor cursor = getStatisticCursor(null, null, null, sortOrder);

        ArrayList<Statistic> statistics = new ArrayList<Statistic>();

        // A null cursor from the resolver yields an empty list, never null.
        if (cursor != null)
        {
            // Presizing to the row count avoids regrowing the list while copying.
            statistics.ensureCapacity(cursor.getCount());

            // moveToFirst is false on an empty result, which skips the do-while. The loop body
            // alone would read from an invalid position.
            if (cursor.moveToFirst())
            {
                do
                {
                    Statistic statistic = createStatistic(cursor);
                    statistics.add(statistic);

                } while (cursor.moveToNext());
            }

            cursor.close();
        }

        return statistics;
    }

    @Override
    public List<Long> getAllStatisticIDs(String sortOrder)
    {
        // Only _id is fetched. sortOrder is passed straight to the provider, and null leaves the
        // order to it.
        String[] projection = { "_id" };

        Cursor cursor = getStatisticCursor(projection, null, null, sortOrder);

        ArrayList<Long> statisticsids = new ArrayList<Long>();

        if (cursor != null)
        {
            statisticsids.ensureCapacity(cursor.getCount());

            if (cursor.moveToFirst())
            {
                do
                {
                    // The column index is looked up on every row. The projection holds only _id,
                    // so it always resolves to 0.
                    long statisticId = cursor.getLong(cursor.getColumnIndex("_id"));
                    statisticsids.add(statisticId);

                } while (cursor.moveToNext());
            }

            cursor.close();
        }

        return statisticsids;
    }

    @Override
    public Statistic getStatistic(long statisticId)
    {
        Statistic statistic = null;

        // A negative id returns null without querying the provider.
        if (statisticId >= 0)
        {
            Cursor cursor = null;
            try
            {
                cursor = getStatisticCursor(null, "_id=?", new String[]{Long.toString(statisticId)}, "_id");
                // A fresh cursor sits before the first row, so moveToNext lands on the first
                // match, and only that row is used.
                if (cursor != null && cursor.moveToNext())
                {
                    statistic = createStatistic(cursor);
                }
            }

            finally
            {
                // This runs even when createStatistic throws, so the cursor is closed on every
                // path.
                if (cursor != null)
                {
                    cursor.close();
                }
            }
        }

        return statistic;
    }


    /**
     * Any type outside 0 to 3 leaves the selection null, so the query matches every row and
     * returns the one with the lowest _id, whatever its type. When nothing matches, a default
     * Statistic is returned, never null, unlike getStatistic.
     */
    @Override
    public Statistic getStatisticByType(int type)
    {
        String selection = null;

        // 0 = day, 1 = week, 2 = month, 3 = year
        if (type == 0)
        {
            selection = "type='day'";
        }
        else if (type == 1)
        {
            selection = "type='week'";
        }
        else if (type == 2)
        {
            selection = "type='month'";
        }
        else if (type == 3)
        {
            selection = "type='year'";
        }

        // Sorting by _id picks a definite row when several share a type: the lowest _id wins.
        Cursor cursor = getStatisticCursor(null, selection, null, "_id");
        Statistic statistic = new Statistic();

        if (cursor != null)
        {
            if (cursor.moveToFirst())
            {
                statistic = createStatistic(cursor);
            }

            cursor.close();
        }

        return statistic;
    }

    /**
     * This returns an open cursor over all columns, which the caller must close. It may be null.
     */
    @Override
    public Cursor getStatisticCursor(String selection, String[] selectionArgs, String sortOrder)
    {
        return getStatisticCursor(null, selection, selectionArgs, sortOrder);
    }

    @Override
    public Loader<Cursor> loadStatisticsCursor(Context context)
    {
        // These names must match the ones createStatistic reads, or converting a loader row
        // throws.
        String[] projection =
        {
            "_id",
                    "synctime",
                    "type",
                    "session_count",
                    "time_total",
                    "distance_total",
                    "calories_total",
                    "energy_total",
                    "time_max",
                    "distance_max"
        };

        // With no selection and no sort order, this loads all rows in the provider's default
        // order. The loader manages the cursor it returns.
        return new CursorLoader(context, StatisticsColumns.CONTENT_URI, projection, null, null, null);
    }

    @Override
    public Uri insertStatistic(Statistic statistic)
    {
        // This returns the URI the provider reports for the new row.
        return this.contentResolver.insert(StatisticsColumns.CONTENT_URI, createContentValues(statistic));
    }

    private ContentValues createContentValues(Statistic statistic)
    {
        ContentValues values = new ContentValues();

        // A negative id, such as -1, leaves _id out so the provider assigns one. An id of 0 or
        // more is written explicitly.
        if (statistic.getId() >= 0)
        {
            values.put("_id", statistic.getId());
        }
        // Every other field is always put, so a null type is stored as NULL rather than left out.
        values.put("synctime", statistic.getSyncTime());
        values.put("type", statistic.getType());
        values.put("session_count", statistic.getSessionCount());
        values.put("time_total", statistic.getTimeTotal());
        values.put("distance_total", statistic.getDistanceTot());
        values.put("calories_total", statistic.getCaloriesTot());
        values.put("energy_total", statistic.getEnergyTot());
        values.put("time_max", statistic.getTimeMax());
        values.put("distance_max", statistic.getDistanceMax());

        return values;
    }

    private Cursor getStatisticCursor(String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
        return this.contentResolver.query(StatisticsColumns.CONTENT_URI, projection, selection, selectionArgs, sortOrder);
    }

    /**
     * This reads the current row only. All seven columns, including session_id_fk, must be
     * present. NULL columns keep the WeatherForecast defaults.
     */
    @Override
    public WeatherForecast createWeatherForecast(Cursor cursor)
    {
        final int cursorIndex_id              = cursor.getColumnIndexOrThrow("_id");
        final int cursorIndex_timestamp       = cursor.getColumnIndexOrThrow("timestamp");
        final int cursorIndex_summary         = cursor.getColumnIndexOrThrow("summary");
        final int cursorIndex_temperature     = cursor.getColumnIndexOrThrow("temperature");
        final int cursorIndex_windSpeed       = cursor.getColumnIndexOrThrow("wind_speed");
        final int cursorIndex_windBearing     = cursor.getColumnIndexOrThrow("wind_bearing");
        final int cursorIndex_sessionId       = cursor.getColumnIndexOrThrow("session_id_fk");

        final WeatherForecast weatherForecast = new WeatherForecast();

        if (!cursor.isNull(cursorIndex_id))
            weatherForecast.setId(cursor.getLong(cursorIndex_id));
        if (!cursor.isNull(cursorIndex_timestamp))
            weatherForecast.setTimestamp(cursor.getLong(cursorIndex_timestamp));
        if (!cursor.isNull(cursorIndex_summary))
            weatherForecast.setSummary(cursor.getString(cursorIndex_summary));
        if (!cursor.isNull(cursorIndex_temperature))
            weatherForecast.setTemperature(cursor.getFloat(cursorIndex_temperature));
        if (!cursor.isNull(cursorIndex_windSpeed))
            weatherForecast.setWindSpeed(cursor.getFloat(cursorIndex_windSpeed));
        if (!cursor.isNull(cursorIndex_windBearing))
            weatherForecast.setWindBearing(cursor.getFloat(cursorIndex_windBearing));
        if (!cursor.isNull(cursorIndex_sessionId))
            weatherForecast.setSessionId(cursor.getLong(cursorIndex_sessionId));

        return weatherForecast;
    }

    @Override
    public void deleteSingleWeatherForecasts(long weatherForecastId)
    {
        // The id is bound as an argument. An id that is not stored deletes nothing.
        this.contentResolver.delete(WeatherForecastColumns.CONTENT_URI, "_id=?", new String[]{Long.toString(weatherForecastId)});
    }

    @Override
    public void deleteAllWeatherForecasts()
    {
        this.contentResolver.delete(WeatherForecastColumns.CONTENT_URI, null, null);
    }

    @Override
    public List<WeatherForecast> getAllWeatherForecasts()
    {
        String sortOrder = "_id";
        Cursor cursor = getWeatherForecastCursor(null, null, null, sortOrder);

        ArrayList<WeatherForecast> weatherForecasts = new ArrayList<>();

        if (cursor != null)
        {
            weatherForecasts.ensureCapacity(cursor.getCount());

            if (cursor.moveToFirst())
            {
                do
                {
                    final WeatherForecast weatherForecast = createWeatherForecast(cursor);
                    weatherForecasts.add(weatherForecast);

                } while (cursor.moveToNext());
            }

            cursor.close();
        }

        return weatherForecasts;
    }

    @Override
    public List<WeatherForecast> getAllWeatherForecastsBySessionId(final long sessionId)
    {
        // The session id is bound as an argument rather than built into the SQL text. The result
        // is empty when the session has no forecasts.
        String selection = "session_id_fk=?";
        String[] selectionArgs = {Long.toString(sessionId)};
        String sortOrder = "_id";

        Cursor cursor = getWeatherForecastCursor(null, selection, selectionArgs, sortOrder);

        ArrayList<WeatherForecast> weatherForecasts = new ArrayList<>();

        if (cursor != null)
        {
            weatherForecasts.ensureCapacity(cursor.getCount());

            if (cursor.moveToFirst())
            {
                do
                {
                    final WeatherForecast weatherForecast = createWeatherForecast(cursor);
                    weatherForecasts.add(weatherForecast);

                } while (cursor.moveToNext());
            }

            cursor.close();
        }

        return weatherForecasts;
    }

    @Override
    public WeatherForecast getWeatherForecast(long weatherForecastId)
    {
        WeatherForecast weatherForecast = null;

        // A negative id returns null without a query, as for statistics.
        if (weatherForecastId >= 0)
        {
            Cursor cursor = null;
            try
            {
                cursor = getWeatherForecastCursor(null, "_id=?", new String[]{Long.toString(weatherForecastId)}, "_id");
                if (cursor != null && cursor.moveToNext())
                {
                    weatherForecast = createWeatherForecast(cursor);
                }
            }
            finally
            {
                if (cursor != null)
                {
                    cursor.close();
                }
            }
        }

        return weatherForecast;
    }

    @Override
    public Cursor getWeatherForecastCursor(String selection, String[] selectionArgs, String sortOrder)
    {
        return getWeatherForecastCursor(null, selection, selectionArgs, sortOrder);
    }

    @Override
    public Loader<Cursor> loadWeatherForecastsCursor(Context context)
    {
        // These must match the columns createWeatherForecast reads.
        String[] projection =
        {
            "_id",
                    "timestamp",
                    "summary",
                    "temperature",
                    "wind_speed",
                    "wind_bearing",
                    "session_id_fk"
        };

        return new CursorLoader(context, WeatherForecastColumns.CONTENT_URI, projection, null, null, null);
    }

    @Override
    public Uri insertWeatherForecast(WeatherForecast weatherForecast)
    {
        return this.contentResolver.insert(WeatherForecastColumns.CONTENT_URI, createContentValues(weatherForecast));
    }

    private ContentValues createContentValues(WeatherForecast weatherForecast)
    {
        ContentValues values = new ContentValues();

        // This follows the same _id rule as for statistics: a negative id lets the provider assign
        // one.
        if (weatherForecast.getId() >= 0)
        {
            values.put("_id", weatherForecast.getId());
        }
        values.put("timestamp", weatherForecast.getTimestamp());
        values.put("summary", weatherForecast.getSummary());
        values.put("temperature", weatherForecast.getTemperature());
        values.put("wind_speed", weatherForecast.getWindSpeed());
        values.put("wind_bearing", weatherForecast.getWindBearing());
        values.put("session_id_fk", weatherForecast.getSessionId());

        return values;
    }

    private Cursor getWeatherForecastCursor(String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
        return this.contentResolver.query(WeatherForecastColumns.CONTENT_URI, projection, selection, selectionArgs, sortOrder);
    }

    /**
     * This reads the current row only. All seven columns must be present. NULL columns keep the
     * NearbyUser defaults, and sport_ids and last_usage are read as text.
     */
    @Override
    public NearbyUser createNearbyUser(Cursor cursor)
    {
        final int cursorIndex_id            = cursor.getColumnIndexOrThrow("_id");
        final int cursorIndex_rid           = cursor.getColumnIndexOrThrow("rid");
        final int cursorIndex_name          = cursor.getColumnIndexOrThrow("name");
        final int cursorIndex_surname       = cursor.getColumnIndexOrThrow("surname");
        final int cursorIndex_sportids      = cursor.getColumnIndexOrThrow("sport_ids");
        final int cursorIndex_userlevel     = cursor.getColumnIndexOrThrow("user_level");
        final int cursorIndex_lastUsage     = cursor.getColumnIndexOrThrow("last_usage");

        final NearbyUser nearbyUser = new NearbyUser();

        if (!cursor.isNull(cursorIndex_id))
            nearbyUser.setId(cursor.getLong(cursorIndex_id));
        if (!cursor.isNull(cursorIndex_rid))
            nearbyUser.setRid(cursor.getLong(cursorIndex_rid));
        if (!cursor.isNull(cursorIndex_name))
            nearbyUser.setName(cursor.getString(cursorIndex_name));
        if (!cursor.isNull(cursorIndex_surname))
            nearbyUser.setSurname(cursor.getString(cursorIndex_surname));
        if (!cursor.isNull(cursorIndex_sportids))
            nearbyUser.setSportIds(cursor.getString(cursorIndex_sportids));
        if (!cursor.isNull(cursorIndex_userlevel))
            nearbyUser.setUserLevel(cursor.getInt(cursorIndex_userlevel));
        if (!cursor.isNull(cursorIndex_lastUsage))
            nearbyUser.setLastUsage(cursor.getString(cursorIndex_lastUsage));

        return nearbyUser;
    }

    @Override
    public void deleteAllNearbyUsers()
    {
        this.contentResolver.delete(NearbyUsersColumns.CONTENT_URI, null, null);
    }

    @Override
    public List<NearbyUser> getAllNearbyUsers()
    {
        String sortOrder =  "_id";
        Cursor cursor = getNearbyUserCursor(null, null, null, sortOrder);

        ArrayList<NearbyUser> nearbyUsers = new ArrayList<NearbyUser>();

        if (cursor != null)
        {
            nearbyUsers.ensureCapacity(cursor.getCount());

            if (cursor.moveToFirst())
            {
                do
                {
                    final NearbyUser nearbyUser = createNearbyUser(cursor);
                    nearbyUsers.add(nearbyUser);

                } while (cursor.moveToNext());
            }

            cursor.close();
        }

        return nearbyUsers;
    }

    @Override
    public NearbyUser getNearbyUser(long nearbyUserId)
    {
        NearbyUser nearbyUser = null;

        // A negative id returns null without a query.
        if (nearbyUserId >= 0)
        {
            Cursor cursor = null;
            try
            {
                cursor = getNearbyUserCursor(null, "_id=?", new String[]{Long.toString(nearbyUserId)}, "_id");
                if (cursor != null && cursor.moveToNext())
                {
                    nearbyUser = createNearbyUser(cursor);
                }
            }

            finally
            {
                if (cursor != null)
                {
                    cursor.close();
                }
            }
        }

        return nearbyUser;
    }


    @Override
    public Cursor getNearbyUserCursor(String selection, String[] selectionArgs, String sortOrder)
    {
        return getNearbyUserCursor(null, selection, selectionArgs, sortOrder);
    }

    @Override
    public Loader<Cursor> loadNearbyUsersCursor(Context context)
    {
        // These must match the columns createNearbyUser reads.
        String[] projection =
        {
            "_id",
                    "rid",
                    "name",
                    "surname",
                    "sport_ids",
                    "user_level",
                    "last_usage"
        };

        return new CursorLoader(context, NearbyUsersColumns.CONTENT_URI, projection, null, null, null);
    }

    @Override
    public Uri insertNearbyUser(NearbyUser nearbyUser)
    {
        return this.contentResolver.insert(NearbyUsersColumns.CONTENT_URI, createContentValues(nearbyUser));
    }

    private ContentValues createContentValues(NearbyUser nearbyUser)
    {
        ContentValues values = new ContentValues();

        // This follows the same _id rule as for statistics: a negative id lets the provider assign
        // one.
        if (nearbyUser.getId() >= 0)
        {
            values.put("_id", nearbyUser.getId());
        }
        values.put("rid", nearbyUser.getRid());
        values.put("name", nearbyUser.getName());
        values.put("surname", nearbyUser.getSurname());
        values.put("sport_ids", nearbyUser.getSportIds());
        values.put("user_level", nearbyUser.getUserLevel());
        values.put("last_usage", nearbyUser.getLastUsage());

        return values;
    }

    private Cursor getNearbyUserCursor(String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
        return this.contentResolver.query(NearbyUsersColumns.CONTENT_URI, projection, selection, selectionArgs, sortOrder);
    }

    // A remote id of 0 maps to the local id -1 and back
    @Override
    public long getClothingIdByRid(final long clothingRid)
    {
        if(clothingRid == 0)
        {
            return -1;
        }

        return clothingRid;
    }

    /**
     * This undoes getClothingIdByRid for every remote id except -1. For example, 0 gives -1, which
     * comes back as 0, and 42 stays 42 both ways. But getClothingIdByRid(-1) is -1, which comes
     * back as 0.
     */
    @Override
    public long getClothingRid(final long clothingId)
    {
        long clothingRid = clothingId;

        if(clothingRid == -1)
        {
            clothingRid = 0;
        }

        return clothingRid;
    }

    /**
     * This uses the same rule as the clothing mapping: rid 0 gives -1 and any other value, such as
     * 7, is returned unchanged.
     */
    @Override
    public long getToolCategoryIdByRid(final long category_rid)
    {
        if(category_rid == 0)
        {
            return -1;
        }

        return category_rid;
    }

    /**
     * This is the inverse of getToolCategoryIdByRid: -1 gives 0 and every other id passes through,
     * so a remote id of -1 would also come back as 0.
     */
    @Override
    public long getToolCategoryRid(final long category_id)
    {
        if(category_id == -1)
        {
            return 0;
        }

        return category_id;
    }

    /**
     * Column positions are resolved once for a session-sample cursor, so rows can be read without
     * a name lookup each time. An instance only fits cursors with the same column layout as the
     * one it was built from.
     */
    private static class CachedSessionSamplesIndexes
    {
        public final int idIndex;
        public final int altitudeIndex;
        public final int caloriesIndex;
        public final int heartrateIndex;
        public final int latitudeIndex;
        public final int longitudeIndex;
        public final int slopeIndex;
        public final int speedIndex;
        public final int cadenceIndex;
        public final int temperatureIndex;
        public final int timestampIndex;
        public final int timestampRelativeIndex;
        public final int sessionIdIndex;
        public final int accuracyIndex;
        public final int bearingIndex;
        public final int energyTotIndex;
        public final int powerIndex;
        public final int windPowerIndex;
        public final int windDirectionIndex;
        public final int lapIndex;
        public final int subsessionIdIndex;
        public final int distanceIndex;
        public final int partialPauseTotIndex;
        public final int partialPausePreIndex;
        public final int partialPausePostIndex;
        public final int sensorIndex;

        public CachedSessionSamplesIndexes(final Cursor cursor)
        {
            // Unlike every other column here, _id uses getColumnIndex, so a cursor without it
            // still works and idIndex is then -1. Any other missing column makes
            // getColumnIndexOrThrow throw IllegalArgumentException.
            idIndex                 = cursor.getColumnIndex("_id");
            altitudeIndex           = cursor.getColumnIndexOrThrow("altitude");
            caloriesIndex           = cursor.getColumnIndexOrThrow("calories");
            heartrateIndex          = cursor.getColumnIndexOrThrow("heart_rate");
            latitudeIndex           = cursor.getColumnIndexOrThrow("latitude");
            longitudeIndex          = cursor.getColumnIndexOrThrow("longitude");
            slopeIndex              = cursor.getColumnIndexOrThrow("slope");
            speedIndex              = cursor.getColumnIndexOrThrow("speed");
            cadenceIndex            = cursor.getColumnIndexOrThrow("cadence");
            temperatureIndex        = cursor.getColumnIndexOrThrow("temperature");
            timestampIndex          = cursor.getColumnIndexOrThrow("timestamp");
            timestampRelativeIndex  = cursor.getColumnIndexOrThrow("timestamp_relative");
            sessionIdIndex          = cursor.getColumnIndexOrThrow("session_id_fk");
            accuracyIndex           = cursor.getColumnIndexOrThrow("accuracy");
            bearingIndex	        = cursor.getColumnIndexOrThrow("bearing");
            energyTotIndex          = cursor.getColumnIndexOrThrow("energy_total");
            powerIndex              = cursor.getColumnIndexOrThrow("power");
            windPowerIndex	        = cursor.getColumnIndexOrThrow("wind_power");
            windDirectionIndex      = cursor.getColumnIndexOrThrow("wind_direction");
            lapIndex                = cursor.getColumnIndexOrThrow("lap");
            subsessionIdIndex       = cursor.getColumnIndexOrThrow("subsession_id_fk");
            distanceIndex           = cursor.getColumnIndexOrThrow("distance");
            partialPauseTotIndex	= cursor.getColumnIndexOrThrow("partial_pause_tot");
            partialPausePreIndex    = cursor.getColumnIndexOrThrow("partial_pause_pre");
            partialPausePostIndex	= cursor.getColumnIndexOrThrow("partial_pause_post");
            sensorIndex             = cursor.getColumnIndexOrThrow("sensor");
        }
    }
}
