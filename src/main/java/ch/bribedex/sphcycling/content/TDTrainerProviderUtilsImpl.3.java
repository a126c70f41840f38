package ch.bribedex.sphcycling.content;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import ch.bribedex.sphcycling.stats.TrainingStatistics;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds Session objects from session rows and handles deletion in two steps. A session is first
 * flagged with to_be_deleted=1 and is removed in a later pass together with its dependent rows.
 */
public class TDTrainerProviderUtilsImpl implements TDTrainerProviderUtils
{
    private final ContentResolver contentResolver;

    @Override
    public Session createSession(Cursor cursor) {
        // getColumnIndexOrThrow throws IllegalArgumentException for a missing column, so the
        // cursor must carry every column listed here. A narrower projection fails before any value
        // is read.
        int id_col = cursor.getColumnIndexOrThrow("_id");
        int rid_col = cursor.getColumnIndexOrThrow("rid");
        int syncTime_col = cursor.getColumnIndexOrThrow("synctime");
        int startReal_col = cursor.getColumnIndexOrThrow("start_real");
        int startScheduled_col = cursor.getColumnIndexOrThrow("start_scheduled");
        int stopReal_col = cursor.getColumnIndexOrThrow("stop_real");
        int executed_col = cursor.getColumnIndexOrThrow("executed");
        int weightAfter_col = cursor.getColumnIndexOrThrow("weight_after");
        int weightBefore_col = cursor.getColumnIndexOrThrow("weight_before");
        int effortEstimation_col = cursor.getColumnIndexOrThrow("effort_estimation");
        int effortReal_col = cursor.getColumnIndexOrThrow("effort_real");
        int trainingLoad_col = cursor.getColumnIndexOrThrow("training_load");
        int trainingId_col = cursor.getColumnIndexOrThrow("training_id");
        int trainingCloneTime_col = cursor.getColumnIndexOrThrow("training_clone_time");
        int trainingRelativeDist_col = cursor.getColumnIndexOrThrow("training_relative_distance");
        int sessionName_col = cursor.getColumnIndexOrThrow("session_name");
        int sessionType_col = cursor.getColumnIndexOrThrow("session_type");
        int SessionTarget_col = cursor.getColumnIndexOrThrow("session_target");
        int sessionModelId_col = cursor.getColumnIndexOrThrow("session_model_id");
        int automatic_col = cursor.getColumnIndexOrThrow("automatic");
        int equipmentId_col = cursor.getColumnIndexOrThrow("equipment_id");
        int timeMoving_col = cursor.getColumnIndexOrThrow("time_moving");
        int timeTot_col = cursor.getColumnIndexOrThrow("time_total");
        int distanceTot_col = cursor.getColumnIndexOrThrow("distance_total");
        int latitudeMin_col = cursor.getColumnIndexOrThrow("latitude_min");
        int latitudeMax_col = cursor.getColumnIndexOrThrow("latitude_max");
        int longitudeMin_col = cursor.getColumnIndexOrThrow("longitude_min");
        int longitudeMax_col = cursor.getColumnIndexOrThrow("longitude_max");
        int speedAvg_col = cursor.getColumnIndexOrThrow("speed_average");
        int speedMax_col = cursor.getColumnIndexOrThrow("speed_max");
        int cadenceAvg_col = cursor.getColumnIndexOrThrow("cadence_average");
        int caloriesTot_col = cursor.getColumnIndexOrThrow("calories_total");
        int heartrateMin_col = cursor.getColumnIndexOrThrow("heartrate_min");
        int heartrateMax_col = cursor.getColumnIndexOrThrow("heartrate_max");
        int heartrateAvg_col = cursor.getColumnIndexOrThrow("heartrate_average");
        int powerMin_col = cursor.getColumnIndexOrThrow("power_min");
        int powerMax_col = cursor.getColumnIndexOrThrow("power_max");
        int powerAvg_col = cursor.getColumnIndexOrThrow("power_average");
        int energyTot_col = cursor.getColumnIndexOrThrow("energy_total");
        int elevationMin_col = cursor.getColumnIndexOrThrow("elevation_min");
        int elevationMax_col = cursor.getColumnIndexOrThrow("elevation_max");
        int elevationTot_col = cursor.getColumnIndexOrThrow("elevation_total");
        int slopeMin_col = cursor.getColumnIndexOrThrow("slope_min");
        int slopeMax_col = cursor.getColumnIndexOrThrow("slope_max");
        int temperatureAvg_col = cursor.getColumnIndexOrThrow("temperature_avg");
        int windPowerAvg_col = cursor.getColumnIndexOrThrow("wind_power_avg");
        int windDirectionAvg_col = cursor.getColumnIndexOrThrow("wind_direction_avg");
        int samplesCount_col = cursor.getColumnIndexOrThrow("samples_count");
        int pathId_col = cursor.getColumnIndexOrThrow("path_id");
        int ghostId_col = cursor.getColumnIndexOrThrow("ghost_id");
        int ghostResult_col = cursor.getColumnIndexOrThrow("ghost_result");
        int locationDescription_col = cursor.getColumnIndexOrThrow("ground_type");
        int weather_col = cursor.getColumnIndexOrThrow("weather_type");
        int toBeDeleted_col = cursor.getColumnIndexOrThrow("to_be_deleted");
        int syncPostExec_col = cursor.getColumnIndexOrThrow("sync_post_exec");
        int privacy_col = cursor.getColumnIndexOrThrow("privacy");
        int imported_col = cursor.getColumnIndexOrThrow("imported");

        int firstIdSam_col = cursor.getColumnIndexOrThrow("first_id_sam");
        int lastIdSam_col = cursor.getColumnIndexOrThrow("last_id_sam");
        int firstIdSub_col = cursor.getColumnIndexOrThrow("first_id_sub");
        int lastIdSub_col = cursor.getColumnIndexOrThrow("last_id_sub");

        // The Session and its TrainingStatistics are filled from the same row. A null column skips
        // both setters, so that field keeps whatever default the Session was built with.
        Session s = new Session();
        TrainingStatistics t = s.getTrainingStatistics();
        if (!cursor.isNull(id_col))
            s.setId(cursor.getLong(id_col));
        if (!cursor.isNull(rid_col))
            s.setRid(cursor.getLong(rid_col));
        if (!cursor.isNull(syncTime_col))
            s.setSyncTime(cursor.getLong(syncTime_col));
        // start_real sets both the session start and the statistics start time. stop_real, the
        // time and distance totals, and most of the min and max values below do the same.
        if (!cursor.isNull(startReal_col)) {
            s.setStartReal(cursor.getLong(startReal_col));
            t.setStartTime(cursor.getLong(startReal_col));
        }
        if (!cursor.isNull(startScheduled_col)) {
            s.setStartScheduled(cursor.getLong(startScheduled_col));
        }
        if (!cursor.isNull(stopReal_col)) {
            s.setStopReal(cursor.getLong(stopReal_col));
            t.setStopTime(cursor.getLong(stopReal_col));
        }
        if (!cursor.isNull(executed_col))
            s.setExecuted(cursor.getInt(executed_col));
        if (!cursor.isNull(weightAfter_col))
            s.setWeightAfter(cursor.getFloat(weightAfter_col));
        if (!cursor.isNull(weightBefore_col))
            s.setWeightBefore(cursor.getFloat(weightBefore_col));
        if (!cursor.isNull(effortEstimation_col))
            s.setEffortEstimation(cursor.getInt(effortEstimation_col));
        if (!cursor.isNull(effortReal_col))
            s.setEffortReal(cursor.getInt(effortReal_col));
        if (!cursor.isNull(trainingLoad_col))
            s.setTrainingLoad(cursor.getFloat(trainingLoad_col));
        if (!cursor.isNull(trainingId_col))
            s.setTrainingId(cursor.getLong(trainingId_col));
        if (!cursor.isNull(trainingCloneTime_col))
            s.setTrainingCloneTime(cursor.getLong(trainingCloneTime_col));
        if (!cursor.isNull(trainingRelativeDist_col))
            s.setTrainingRelativeDist(cursor.getInt(trainingRelativeDist_col));
        if (!cursor.isNull(sessionName_col))
            s.setSessionName(cursor.getString(sessionName_col));
        if (!cursor.isNull(sessionType_col))
            s.setSessionType(cursor.getInt(sessionType_col));
        if (!cursor.isNull(SessionTarget_col))
            s.setSessionTarget(cursor.getFloat(SessionTarget_col));
        if (!cursor.isNull(sessionModelId_col))
            s.setSessionModelId(cursor.getLong(sessionModelId_col));
        if (!cursor.isNull(automatic_col))
            s.setAutomatic(cursor.getInt(automatic_col));
        if (!cursor.isNull(equipmentId_col))
            s.setEquipmentId(cursor.getLong(equipmentId_col));
        if (!cursor.isNull(timeMoving_col)) {
            s.setTimeMoving(cursor.getLong(timeMoving_col));
            t.setMovingTime(cursor.getLong(timeMoving_col));
        }
        if (!cursor.isNull(timeTot_col)) {
            s.setTimeTot(cursor.getLong(timeTot_col));
            t.setTotalTime(cursor.getLong(timeTot_col));
        }
        if (!cursor.isNull(distanceTot_col)) {
            // The Session copy goes through getInt and the statistics copy through getFloat, so
            // the two can differ by the fractional part of the stored distance.
            s.setDistanceTot(cursor.getInt(distanceTot_col));
            t.setTotalDistance(cursor.getFloat(distanceTot_col));
        }
        if (!cursor.isNull(latitudeMin_col))
            s.setLatitudeMin(cursor.getDouble(latitudeMin_col));
        if (!cursor.isNull(latitudeMax_col))
            s.setLatitudeMax(cursor.getDouble(latitudeMax_col));
        if (!cursor.isNull(longitudeMin_col))
            s.setLongitudeMin(cursor.getDouble(longitudeMin_col));
        if (!cursor.isNull(longitudeMax_col))
            s.setLongitudeMax(cursor.getDouble(longitudeMax_col));
        // Bounds are only set when all four coordinates are present
        if(!cursor.isNull(latitudeMin_col) && !cursor.isNull(latitudeMax_col) && !cursor.isNull(longitudeMin_col) && !cursor.isNull(longitudeMax_col) ) {
            // Latitude min is the bottom edge and max the top; longitude min is left and max
            // right. setBounds takes left, top, right, bottom, so lat 46.0 to 46.5 and lon 7.0 to
            // 7.4 give setBounds(7.0, 46.5, 7.4, 46.0).
            double bottom = cursor.getDouble(latitudeMin_col);
            double top = cursor.getDouble(latitudeMax_col);
            double left = cursor.getDouble(longitudeMin_col);
            double right = cursor.getDouble(longitudeMax_col);
            t.setBounds(left, top, right, bottom);
        }
        if (!cursor.isNull(speedAvg_col))
            s.setSpeedAvg(cursor.getFloat(speedAvg_col));
        if (!cursor.isNull(speedMax_col)) {
            s.setSpeedMax(cursor.getFloat(speedMax_col));
            t.setMaxSpeed(cursor.getFloat(speedMax_col));
        }
        if (!cursor.isNull(cadenceAvg_col))
            s.setCadenceAvg(cursor.getFloat(cadenceAvg_col));
        if (!cursor.isNull(caloriesTot_col)) {
            s.setCaloriesTot(cursor.getFloat(caloriesTot_col));
            t.setTotalCalories(cursor.getFloat(caloriesTot_col));
        }
        if (!cursor.isNull(heartrateMin_col)) {
            s.setHeartrateMin(cursor.getInt(heartrateMin_col));
            // Heart rate is read as int for the Session and as long for the statistics.
            t.setMinHeartrate(cursor.getLong(heartrateMin_col));
        }
        if (!cursor.isNull(heartrateMax_col)) {
            s.setHeartrateMax(cursor.getInt(heartrateMax_col));
            t.setMaxHeartrate(cursor.getLong(heartrateMax_col));
        }
        if (!cursor.isNull(heartrateAvg_col))
            s.setHeartrateAvg(cursor.getFloat(heartrateAvg_col));
        if (!cursor.isNull(powerMin_col)) {
            s.setPowerMin(cursor.getFloat(powerMin_col));
            t.setMinPower(cursor.getFloat(powerMin_col));
        }
        if (!cursor.isNull(powerMax_col)) {
            s.setPowerMax(cursor.getFloat(powerMax_col));
            t.setMaxPower(cursor.getFloat(powerMax_col));
        }
        if (!cursor.isNull(powerAvg_col))
            s.setPowerAvg(cursor.getFloat(powerAvg_col));
        if (!cursor.isNull(energyTot_col)) {
            s.setEnergyTot(cursor.getFloat(energyTot_col));
            t.setTotalEnergy(cursor.getFloat(energyTot_col));
        }
        if (!cursor.isNull(elevationMin_col)) {
            // Elevation is read as int for the Session and as float for the statistics, so a
            // fractional value is kept only in the statistics.
            s.setElevationMin(cursor.getInt(elevationMin_col));
            t.setMinAltitude(cursor.getFloat(elevationMin_col));
        }
        if (!cursor.isNull(elevationMax_col)) {
            s.setElevationMax(cursor.getInt(elevationMax_col));
            t.setMaxAltitude(cursor.getFloat(elevationMax_col));
        }
        if (!cursor.isNull(elevationTot_col)) {
            s.setElevationTot(cursor.getInt(elevationTot_col));
            t.setTotalElevationGain(cursor.getFloat(elevationTot_col));
        }
        if (!cursor.isNull(slopeMin_col)) {
            s.setSlopeMin(cursor.getFloat(slopeMin_col));
            t.setMinSlope(cursor.getFloat(slopeMin_col));
        }
        if (!cursor.isNull(slopeMax_col)) {
            s.setSlopeMax(cursor.getFloat(slopeMax_col));
            t.setMaxSlope(cursor.getFloat(slopeMax_col));
        }
        if (!cursor.isNull(temperatureAvg_col))
            s.setTemperatureAvg(cursor.getFloat(temperatureAvg_col));
        if (!cursor.isNull(windPowerAvg_col))
            s.setWindPowerAvg(cursor.getFloat(windPowerAvg_col));
        if (!cursor.isNull(windDirectionAvg_col))
            s.setWindDirectionAvg(cursor.getFloat(windDirectionAvg_col));
        if (!cursor.isNull(samplesCount_col))
            s.setSamplesCount(cursor.getInt(samplesCount_col));
        if (!cursor.isNull(pathId_col))
            s.setPathId(cursor.getLong(pathId_col));
        if (!cursor.isNull(ghostId_col))
            s.setGhostId(cursor.getLong(ghostId_col));
        if (!cursor.isNull(ghostResult_col))
            s.setGhostResult(cursor.getInt(ghostResult_col));
        // The ground_type column feeds setGroundType.
        if (!cursor.isNull(locationDescription_col))
            s.setGroundType(cursor.getInt(locationDescription_col));
        if (!cursor.isNull(weather_col))
            s.setWeatherType(cursor.getInt(weather_col));
        if (!cursor.isNull(toBeDeleted_col))
            s.setToBeDeleted(cursor.getInt(toBeDeleted_col));
        if (!cursor.isNull(syncPostExec_col))
            s.setSyncPostExec(cursor.getInt(syncPostExec_col));
        if (!cursor.isNull(privacy_col))
            s.setPrivacy(cursor.getInt(privacy_col));
        if (!cursor.isNull(imported_col))
            s.setImported(cursor.getLong(imported_col));
        if (!cursor.isNull(firstIdSam_col))
            s.setFirstIdSam(cursor.getLong(firstIdSam_col));
        if (!cursor.isNull(lastIdSam_col))
            s.setLastIdSam(cursor.getLong(lastIdSam_col));
        if (!cursor.isNull(firstIdSub_col))
            s.setFirstIdSub(cursor.getLong(firstIdSub_col));
        if (!cursor.isNull(lastIdSub_col))
            s.setLastIdSub(cursor.getLong(lastIdSub_col));
        return s;
    }

    @Override
    public void markForDeleteAllSessions()
    {
        // A null selection flags every session row. Nothing is removed until
        // executeDeleteAllSessions runs.
        ContentValues v = new ContentValues();
        v.put("to_be_deleted", 1);
        contentResolver.update(SessionsColumns.CONTENT_URI, v, null, null);
    }
    
    @Override
    public void executeDeleteAllSessions()
    {
        // Only the ids of flagged sessions are fetched, in ascending _id order. Each one goes
        // through executeDeleteSession, which reads the flag again before deleting.
        String []cols = {"_id"};
        String whereSes = "to_be_deleted=1";
        Cursor c = contentResolver.query(SessionsColumns.CONTENT_URI, cols, whereSes, null, "_id");
        if( c.moveToFirst() ) {
            do {
                // The id is read as a string and parsed, so a non-numeric _id throws
                // NumberFormatException.
                long delSesId =  Long.parseLong(c.getString(0));
                executeDeleteSession(delSesId);
            }
            while( c.moveToNext());
        }
        c.close();
    }

    @Override
    public void markForDeleteSession(long sessionId) {
        // This only flags the one row matching sessionId. executeDeleteSession removes it later
        // together with its samples, subsessions and laps.
        ContentValues v = new ContentValues();
        v.put("to_be_deleted", 1);
        String whereS = "_id=?";
        String[] selectionArgs = { Long.toString(sessionId) };
        contentResolver.update(SessionsColumns.CONTENT_URI, v, whereS, selectionArgs);
    }

    @Override
    public void executeDeleteSession(long sessionId) {
        // Session DELETABLE?
        Session s = this.getSession(sessionId);
        // Only rows already flagged to_be_deleted=1 are removed, and any other session makes this
        // call do nothing. Samples, subsessions and laps are deleted before the session row, so an
        // interrupted run can leave a session without children but never children without a
        // session.
        if( s.getToBeDeleted() == 1 ) {
        // DELETE Session Samples
        String whereSesSam = "session_id_fk=?";
        String[] selectionSesSamArgs = {Long.toString(sessionId)};
        contentResolver.delete(SessionSamplesColumns.CONTENT_URI, whereSesSam, selectionSesSamArgs);
        // DELETE Session SubSession
        String whereSesSub = "session_id=?";
        String[] selectionSesSubArgs = {Long.toString(sessionId)};
        contentResolver.delete(SubsessionsColumns.CONTENT_URI, whereSesSub, selectionSesSubArgs);
        // DELETE Session Laps
        String whereSesLaps = "session_id_fk=?";
        String[] selectionSesLapsArgs = {Long.toString(sessionId)};
        contentResolver.delete(CircuitLapsColumns.CONTENT_URI, whereSesLaps, selectionSesLapsArgs);
        // DELETE Session
        String whereSes = "_id=?";
        String[] selectionSesArgs = {Long.toString(sessionId)};
        contentResolver.delete(SessionsColumns.CONTENT_URI, whereSes, selectionSesArgs);
        // UPDATE Path
        ContentValues v0 = new ContentValues();
        // Paths that pointed at this session are kept, and their session_id is set to -2 instead
        // of being deleted.
        v0.put("session_id", -2L);
        String whereSessionForPathDeletion = "session_id=?";
        String[] selectionArgsSessionForPathDeletion = {Long.toString(sessionId)};
        contentResolver.update(PathsColumns.CONTENT_URI, v0, whereSessionForPathDeletion, selectionArgsSessionForPathDeletion);
        // UPDATE Ghost
        ContentValues v2 = new ContentValues();
        // ghost_id holds a session id, so every other session that used this one as its ghost gets
        // ghost_id -2.
        v2.put("ghost_id", -2L);
        String whereGhostForSessionDeletion = "ghost_id=?";
        String[] selectionArgsGhostForSessionDeletion = {Long.toString(sessionId)};
        contentResolver.update(SessionsColumns.CONTENT_URI, v2, whereGhostForSessionDeletion, selectionArgsGhostForSessionDeletion);
        }
    }

    @Override
    public boolean checkSessionDeletionConstraints(long sessionId) {
        boolean deletable = false;
        // A negative id is never deletable and is rejected without querying. Sessions of type 11
        // are never deletable either.
        if( sessionId >= 0 ) {
            Session s = this.getSession(sessionId);
            // sessions of type 11 cannot be deleted
            if( s.getSessionType() != 11)
                deletable = true;
        }
        return deletable;
    }


    @Override
    public List<Session> getAllSessions(int sync_status) {
        // Get all Sessions matching the requested sync status
        String where = null;
        // Status 1 selects rows with rid 0, status 2 rows with synctime -1, and status 3 rows with
        // both set. Any other value leaves where null, so every session is returned. Rows can
        // match both 1 and 2.
        if (sync_status == 1) where = "rid=0";
        if (sync_status == 2) where = "synctime=-1";
        if (sync_status == 3) where = "rid!=0 and synctime!=-1;";
        Cursor c = this.getSessionCursor(null, where, null, "_id");
        ArrayList<Session> sessions  = new ArrayList<Session>();
        if( c != null ) {
            // Presizing avoids regrowing the list for large result sets. A null cursor yields an
            // empty list.
            sessions.ensureCapacity(c.getCount());
            if (c.moveToFirst()) {
                do {
                    sessions.add(this.createSession(c));
                } while (c.moveToNext());
            }
            c.close();
        }
        return sessions;
    }
    
}
