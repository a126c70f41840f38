package ch.bribedex.sphcycling.content;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;

import ch.bribedex.sphcycling.Log;
import ch.bribedex.sphcycling.util.SystemUtils;
import com.google.protobuf.InvalidProtocolBufferException;

import java.util.ArrayList;
import java.util.List;

/**
 * Sample rows go to SessionSamplesColumns, paths to PathsColumns and their points to
 * PathPointsColumns; every access goes through the ContentResolver.
 */
public class TDTrainerProviderUtilsImpl implements TDTrainerProviderUtils {
	
	private static final String TAG = "SPH." + TDTrainerProviderUtilsImpl.class.getSimpleName();

	private int defaultCursorBatchSize = 2000;

	private final ContentResolver contentResolver;

	/** SessionSample **/

	@Override
	public Uri insertSessionSample(Location gpsSessionSample, long session_id) {
		return contentResolver.insert(
				SessionSamplesColumns.CONTENT_URI, 
				createContentValues(gpsSessionSample,session_id));
	}

	@Override
	public boolean deleteSessionSample(long id) {
		contentResolver.delete(
				SessionSamplesColumns.CONTENT_URI, 
				"_id=?", 
				new String[] { Long.toString(id) });
		// Returns true whatever number of rows was removed.
		return true;
	}

	@Override
	public void deleteSessionSamplesBySessionId(long session_id) {
		contentResolver.delete(
				SessionSamplesColumns.CONTENT_URI, 
				"session_id_fk=?",
				new String[] { Long.toString(session_id) });
	}
	
	@Override
	public void updateSessionSample(Location gpsSessionSample, long session_id) {
		// The sample must be a TDTrainerLocation, since its id selects the row; a plain Location
		// fails the cast.
		contentResolver.update(
				SessionSamplesColumns.CONTENT_URI, 
				createContentValues(gpsSessionSample,session_id), 
				"_id=?", 
				new String[] { Long.toString(((TDTrainerLocation) gpsSessionSample).getId()) });
	}

	/**
	 * Latitude, longitude and timestamp are always written. Altitude, speed, accuracy and bearing
	 * are written only when the Location reports having them, so absent values stay NULL or keep
	 * their stored value.
	 */
	private ContentValues createContentValues(Location gpsSessionSample, long session_id) {
		ContentValues values = new ContentValues();

		if (gpsSessionSample.hasAltitude()) {
			values.put("altitude", gpsSessionSample.getAltitude());
		}
		
		values.put("latitude", gpsSessionSample.getLatitude());
		values.put("longitude", gpsSessionSample.getLongitude());
		
		if (gpsSessionSample.hasSpeed()) {
			values.put("speed", gpsSessionSample.getSpeed());
		}
		
		values.put("timestamp", SystemUtils.getFixedTime(gpsSessionSample.getTime()));
		
		if (gpsSessionSample.hasAccuracy()) {
			values.put("accuracy", gpsSessionSample.getAccuracy());
		}

		if (gpsSessionSample.hasBearing()) {
			values.put("bearing", gpsSessionSample.getBearing());
		}

		if (gpsSessionSample instanceof TDTrainerLocation) {
			TDTrainerLocation gpsTdtSessionSample = (TDTrainerLocation) gpsSessionSample;
			
			// A negative id is left out so an insert lets the provider assign _id. A non-negative
			// id is written as given.
			if (gpsTdtSessionSample.getId() >= 0) {
				values.put("_id", gpsTdtSessionSample.getId());
			}
		
			values.put("timestamp_relative", gpsTdtSessionSample.getTimeRelative());
			values.put("calories", gpsTdtSessionSample.getCalories());
			values.put("heart_rate", gpsTdtSessionSample.getHeartrate());
			values.put("slope", gpsTdtSessionSample.getSlope());
			values.put("cadence", gpsTdtSessionSample.getCadence());			
			values.put("temperature", gpsTdtSessionSample.getTemperature());
			values.put("session_id_fk", gpsTdtSessionSample.getSessionId());			
			values.put("energy_total", gpsTdtSessionSample.getEnergyTot());
			
			values.put("power", gpsTdtSessionSample.getPower());
			values.put("wind_power", gpsTdtSessionSample.getWindPower());
			values.put("wind_direction", gpsTdtSessionSample.getWindDirection());
			values.put("lap", gpsTdtSessionSample.getLap());
			values.put("subsession_id_fk", gpsTdtSessionSample.getSubsessionId());
			values.put("distance", gpsTdtSessionSample.getDistance());
			
			values.put("partial_pause_tot", gpsTdtSessionSample.getPartialPauseTot());
			values.put("partial_pause_pre", gpsTdtSessionSample.getPartialPausePre());
			values.put("partial_pause_post", gpsTdtSessionSample.getPartialPausePost());
			
			// Without a sensor data set the column is not touched; otherwise it holds the
			// serialized protobuf bytes.
			if (gpsTdtSessionSample.getSensorDataSet() != null) {
				values.put("sensor", gpsTdtSessionSample.getSensorDataSet().toByteArray());	
			}
		}

		return values;
	}

	/**
	 * Reads only the current cursor row into an existing Location, which may be reused across
	 * rows.
	 */
	private void fillSessionSample(Cursor cursor, CachedSessionSamplesIndexes cachedIndexes, Location gpsSesssionSample) {
		// Reset first so a field that is NULL in this row does not keep the value from the
		// previous row.
		gpsSesssionSample.reset();
		if (!cursor.isNull(cachedIndexes.altitudeIndex)) {
			gpsSesssionSample.setAltitude(cursor.getFloat(cachedIndexes.altitudeIndex));
		}
		if (!cursor.isNull(cachedIndexes.latitudeIndex)) {
			gpsSesssionSample.setLatitude(cursor.getDouble(cachedIndexes.latitudeIndex));
		}

		if (!cursor.isNull(cachedIndexes.longitudeIndex)) {
			gpsSesssionSample.setLongitude(cursor.getDouble(cachedIndexes.longitudeIndex));
		}
			
		if (!cursor.isNull(cachedIndexes.speedIndex)) {
			gpsSesssionSample.setSpeed(cursor.getFloat(cachedIndexes.speedIndex));
		}
			
		if (!cursor.isNull(cachedIndexes.timestampIndex)) {
			gpsSesssionSample.setTime(cursor.getLong(cachedIndexes.timestampIndex));
		}
			
		if (!cursor.isNull(cachedIndexes.accuracyIndex)) {
			gpsSesssionSample.setAccuracy(cursor.getFloat(cachedIndexes.accuracyIndex));
		}

		if (!cursor.isNull(cachedIndexes.bearingIndex)) {
			gpsSesssionSample.setBearing(cursor.getFloat(cachedIndexes.bearingIndex));
		}

		// The extra columns are read only into a TDTrainerLocation; a plain Location gets the GPS
		// fields alone.
		if (gpsSesssionSample instanceof TDTrainerLocation) {
			if (!cursor.isNull(cachedIndexes.idIndex)) {
				((TDTrainerLocation) gpsSesssionSample).setId(cursor.getLong(cachedIndexes.idIndex));
			}
			
			if (!cursor.isNull(cachedIndexes.timestampRelativeIndex)) {
				((TDTrainerLocation) gpsSesssionSample).setTimeRelative(cursor.getLong(cachedIndexes.timestampRelativeIndex));
			}
			
			if (!cursor.isNull(cachedIndexes.caloriesIndex)) {
				((TDTrainerLocation) gpsSesssionSample).setCalories(cursor.getFloat(cachedIndexes.caloriesIndex));
			}
			
			if (!cursor.isNull(cachedIndexes.heartrateIndex)) {
				((TDTrainerLocation) gpsSesssionSample).setHeartrate(cursor.getInt(cachedIndexes.heartrateIndex));
			}
			
			if (!cursor.isNull(cachedIndexes.slopeIndex)) {
				((TDTrainerLocation) gpsSesssionSample).setSlope(cursor.getFloat(cachedIndexes.slopeIndex));
			}
			
			if (!cursor.isNull(cachedIndexes.cadenceIndex)) {
				((TDTrainerLocation) gpsSesssionSample).setCadence(cursor.getInt(cachedIndexes.cadenceIndex));
			}
			
			if (!cursor.isNull(cachedIndexes.temperatureIndex)) {
				((TDTrainerLocation) gpsSesssionSample).setTemperature(cursor.getFloat(cachedIndexes.temperatureIndex));
			}
			
			if (!cursor.isNull(cachedIndexes.sessionIdIndex)) {
				((TDTrainerLocation) gpsSesssionSample).setSessionId(cursor.getLong(cachedIndexes.sessionIdIndex));
			}
			
			if (!cursor.isNull(cachedIndexes.energyTotIndex)) {
				((TDTrainerLocation) gpsSesssionSample).setEnergyTot(cursor.getFloat(cachedIndexes.energyTotIndex));
			}
			
			if (!cursor.isNull(cachedIndexes.powerIndex)) {
				((TDTrainerLocation) gpsSesssionSample).setPower(cursor.getFloat(cachedIndexes.powerIndex));
			}
			
			if (!cursor.isNull(cachedIndexes.windPowerIndex)) {
				((TDTrainerLocation) gpsSesssionSample).setWindPower(cursor.getFloat(cachedIndexes.windPowerIndex));
			}

			if (!cursor.isNull(cachedIndexes.windDirectionIndex)) {
				((TDTrainerLocation) gpsSesssionSample).setWindDirection(cursor.getFloat(cachedIndexes.windDirectionIndex));
			}
			
			if (!cursor.isNull(cachedIndexes.lapIndex)) {
				((TDTrainerLocation) gpsSesssionSample).setLap(cursor.getInt(cachedIndexes.lapIndex));
			}
			
			if (!cursor.isNull(cachedIndexes.subsessionIdIndex)) {
				((TDTrainerLocation) gpsSesssionSample).setSubsessionId(cursor.getLong(cachedIndexes.subsessionIdIndex));
			}
			
			if (!cursor.isNull(cachedIndexes.distanceIndex)) {
				((TDTrainerLocation) gpsSesssionSample).setDistance(cursor.getFloat(cachedIndexes.distanceIndex));
			}
			
			if (!cursor.isNull(cachedIndexes.partialPauseTotIndex)) {
				((TDTrainerLocation) gpsSesssionSample).setPartialPauseTot(cursor.getInt(cachedIndexes.partialPauseTotIndex));
			}

			if (!cursor.isNull(cachedIndexes.partialPausePreIndex)) {
				((TDTrainerLocation) gpsSesssionSample).setPartialPausePre(cursor.getInt(cachedIndexes.partialPausePreIndex));
			}
			
			if (!cursor.isNull(cachedIndexes.partialPausePostIndex)) {
				((TDTrainerLocation) gpsSesssionSample).setPartialPausePost(cursor.getInt(cachedIndexes.partialPausePostIndex));
			}
			
			// If the blob cannot be parsed, the sample keeps no sensor data and filling goes on
			// with a warning.
			if (!cursor.isNull(cachedIndexes.sensorIndex)) {
				try {
					((TDTrainerLocation) gpsSesssionSample).setSensorDataSet(TDSensor.SensorDataSet.parseFrom(cursor.getBlob(cachedIndexes.sensorIndex)));
				} catch (InvalidProtocolBufferException e) {
					e.printStackTrace();
					Log.w(TAG, "Failed to parse sensor data.");					
				}
			}
		}
		
	}

	/**
	 * Returns the first match in _id order, or null when nothing matches. The cursor is closed in
	 * every case.
	 */
	private Location findSessionSampleBy(String where, String[] selectionArgs) {
		Cursor cursor = null;
		try {
			cursor = contentResolver.query(SessionSamplesColumns.CONTENT_URI, null, where, selectionArgs, "_id");
			return (cursor != null && cursor.moveToNext()) ? createSessionSample(cursor) : null;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * The caller owns the returned cursor and must close it.
	 */
	private Cursor getSessionSampleCursor(String[] projection, String select, String[] selectionArgs,
			String sortOrder) {
		return contentResolver.query(SessionSamplesColumns.CONTENT_URI, projection,select,
				selectionArgs, sortOrder);
	}

	/**
	 * Sets the default cursor batch size.
	 *
	 * @param defaultCursorBatchSize the default cursor batch size
	 */
	void setDefaultCursorBatchSize(int defaultCursorBatchSize) {
		this.defaultCursorBatchSize = defaultCursorBatchSize;
	}


	/** Paths **/
	
	@Override
	public Path createPath(Cursor cursor) {
		int idIndex = cursor.getColumnIndexOrThrow("_id");
		int ridIndex = cursor.getColumnIndexOrThrow("rid");
		int synctimeIndex = cursor.getColumnIndexOrThrow("synctime");
		int sessionIdIndex = cursor.getColumnIndexOrThrow("session_id");
		int dataInsIndex = cursor.getColumnIndexOrThrow("data_ins");
		int dataUpdIndex = cursor.getColumnIndexOrThrow("data_upd");
		int nameIndex = cursor.getColumnIndexOrThrow("name");
		int descriptionIndex = cursor.getColumnIndexOrThrow("description");
		int elevationGainIndex = cursor.getColumnIndexOrThrow("elevation_gain");
		int executionsCountIndex = cursor.getColumnIndexOrThrow("executions_count");
		int timeMinIndex = cursor.getColumnIndexOrThrow("time_min");
		int timeAvgIndex = cursor.getColumnIndexOrThrow("time_average");
		int timeMaxIndex = cursor.getColumnIndexOrThrow("time_max");
		int distancetotalIndex = cursor.getColumnIndexOrThrow("distance_total");
		int speedAvgIndex = cursor.getColumnIndexOrThrow("speed_average");
		int powerAvgIndex = cursor.getColumnIndexOrThrow("power_average");
		int voteIndex = cursor.getColumnIndexOrThrow("vote");
		int sportSourceIdIndex = cursor.getColumnIndexOrThrow("sport_id_source");
		int privacyIndex = cursor.getColumnIndexOrThrow("privacy");
		int importedIndex = cursor.getColumnIndexOrThrow("imported");
		int toBeDeletedIndex = cursor.getColumnIndexOrThrow("to_be_deleted");
		int firstidIndex = cursor.getColumnIndexOrThrow("first_id");
		int lastidIndex = cursor.getColumnIndexOrThrow("last_id");
        Path lap = new Path();

		if (!cursor.isNull(idIndex)) {
			lap.setId(cursor.getLong(idIndex));
		}

		if (!cursor.isNull(ridIndex)) {
			lap.setRid(cursor.getLong(ridIndex));
		}

		if (!cursor.isNull(synctimeIndex)) {
			lap.setSyncTime(cursor.getLong(synctimeIndex));
		}

		if (!cursor.isNull(sessionIdIndex)) {
			lap.setSessionId(cursor.getLong(sessionIdIndex));
		}

		if (!cursor.isNull(dataInsIndex)) {
			lap.setDataIns(cursor.getLong(dataInsIndex));
		}

		if (!cursor.isNull(dataUpdIndex)) {
			lap.setDataUpd(cursor.getLong(dataUpdIndex));
		}

		if (!cursor.isNull(nameIndex)) {
			lap.setName(cursor.getString(nameIndex));
		}
		
		if (!cursor.isNull(descriptionIndex)) {
			lap.setDescription(cursor.getString(descriptionIndex));
		}
		
		if (!cursor.isNull(elevationGainIndex)) {
			lap.setElevationGain(cursor.getInt(elevationGainIndex));
		}
		
		if (!cursor.isNull(executionsCountIndex)) {
			lap.setExecutionsCount(cursor.getInt(executionsCountIndex));
		}

		if (!cursor.isNull(timeMinIndex)) {
			lap.setTimeMin(cursor.getInt(timeMinIndex));
		}
		
		if (!cursor.isNull(timeAvgIndex)) {
			lap.setTimeAvg(cursor.getInt(timeAvgIndex));
		}
			
		if (!cursor.isNull(timeMaxIndex)) {
			lap.setTimeMax(cursor.getInt(timeMaxIndex));
		}
		
		if (!cursor.isNull(distancetotalIndex)) {
			lap.setDistanceTot(cursor.getFloat(distancetotalIndex));
		}
		
		if (!cursor.isNull(speedAvgIndex)) {
			lap.setSpeedAvg(cursor.getInt(speedAvgIndex));
		}
		
		if (!cursor.isNull(powerAvgIndex)) {
			lap.setPowerAvg(cursor.getInt(powerAvgIndex));
		}

		if (!cursor.isNull(voteIndex)) {
			lap.setVote(cursor.getInt(voteIndex));
		}

		if (!cursor.isNull(sportSourceIdIndex)) {
			lap.setSportSourceId(cursor.getLong(sportSourceIdIndex));
		}

		if (!cursor.isNull(privacyIndex)) {
			lap.setPrivacy(cursor.getInt(privacyIndex));
		}

		if (!cursor.isNull(importedIndex)) {
			lap.setImported(cursor.getLong(importedIndex));
		}

		if (!cursor.isNull(toBeDeletedIndex)) {
			lap.setToBeDeleted(cursor.getInt(toBeDeletedIndex));
		}

		if (!cursor.isNull(firstidIndex)) {
			lap.setFirstId(cursor.getLong(firstidIndex));
		}

		if (!cursor.isNull(lastidIndex)) {
			lap.setLastId(cursor.getLong(lastidIndex));
		}

		return lap;
	}

	@Override
	public void markForDeleteAllPaths() {
		ContentValues tmpCV = new ContentValues();
		tmpCV.put("to_be_deleted", 1);
		contentResolver
				.update(PathsColumns.CONTENT_URI, tmpCV, null, null);
	}
	
	@Override
	public void executeDeleteAllPaths() {
		String[] projection = {"_id"};
		String where = "to_be_deleted=1";
		Cursor cursor = contentResolver.query(
				PathsColumns.CONTENT_URI, projection, where, null, "_id");
		
		if (cursor.moveToFirst()) {
			do {
				long pathId = Long.parseLong(cursor.getString(0));
				executeDeletePath(pathId);
			} while (cursor.moveToNext());
		} 
		cursor.close();
	}
	
	@Override
	public void markForDeletePath(long pathId) {
		ContentValues tmpCV = new ContentValues();
		tmpCV.put("to_be_deleted", 1);
		contentResolver.update(PathsColumns.CONTENT_URI, tmpCV,
						"_id=?",
						new String[] { Long.toString(pathId) });
	}
	
	@Override
	public void executeDeletePath(long pathId) {
		// The flag is checked again against the stored row, so an unflagged or missing path is
		// left untouched.
		Path currentPath = getPath(pathId);
		
		if (currentPath != null && currentPath.getToBeDeleted() == 1) {
			// Points are removed before the path row, so no point is left pointing to a deleted
			// path.
			contentResolver
			.delete(PathPointsColumns.CONTENT_URI, 
					"path_id=?", 
					new String[] { Long.toString(pathId) });
	
			// delete path
			contentResolver
			.delete(PathsColumns.CONTENT_URI, 
					"_id=?",
					new String[] { Long.toString(pathId) });
			
			// delete reference in session
			ContentValues tmpCV = new ContentValues();
			// Sessions that used this path are set to path_id -1 rather than deleted.
			tmpCV.put("path_id", -1L);
			contentResolver
					.update(SessionsColumns.CONTENT_URI, tmpCV,
							"path_id=?",
							new String[] { Long.toString(pathId) });
		}
	}
	
	// Returns true when no session of type 11, and no unexecuted session of type 10, references the path.
	@Override
	public boolean checkPathDeletionConstraints(long path_id) {
		boolean deletable = false;
		// A negative id is never deletable.
		if (path_id >= 0) {
			String where = "path_id=? AND ((session_type=?) OR (session_type=? AND executed=0))";
			
			Cursor cursor = null;
			try {
				cursor = getSessionCursor(null, where, new String[] { Long.toString(path_id), Integer.toString(11), Integer.toString(10) },
						"_id");
				if (cursor != null) {
					// One matching session is enough to block deletion.
					if (cursor.moveToNext()) {
						return false;
					}
				}
				
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
			deletable = true;
		}
		return deletable;
	}
	
	@Override
	public List<Path> getAllPaths() {
		// Status 0 matches none of the filters, so this returns every path.
		return getAllPaths(0);
	}

	@Override
	public List<Path> getAllPaths(int sync_status) {
		String where = null;

		// These are separate checks, not else-if. 1 selects rid=0, 2 synctime=-1, 3 both set. Any
		// other value leaves where null and returns all paths.
		if (sync_status == 1) {
			where = "rid=0";
		}

		if (sync_status == 2) {
			where = "synctime=-1";
		}

		if (sync_status == 3) {
			where = "rid!=0 and synctime!=-1";
		}

		Cursor cursorSession = getPathCursor(null, where, null,
				"_id");
		ArrayList<Path> sessions = new ArrayList<Path>();

		if (cursorSession != null) {
			// Sizes the list to the row count up front, so adding rows does not grow it again.
			sessions.ensureCapacity(cursorSession.getCount());
			
			if (cursorSession.moveToFirst()) {
				do {
					Path s = createPath(cursorSession);
					sessions.add(s);
				} while (cursorSession.moveToNext());
			} 
			cursorSession.close();
		}
		return sessions;
	}
	
	@Override
	public List<Path> getOrphanedPaths() {
		// Selects only paths whose session_id is -3.
		String where = "session_id=?";
		String args[] = new String[] { Long.toString(-3L) };
		Cursor cursorSession = getPathCursor(null, where, args,
				"_id");
		ArrayList<Path> pathes = new ArrayList<Path>();

		if (cursorSession != null) {
			pathes.ensureCapacity(cursorSession.getCount());
			
			if (cursorSession.moveToFirst()) {
				do {
					Path s = createPath(cursorSession);
					pathes.add(s);
				} while (cursorSession.moveToNext());
			}
			cursorSession.close();
		}
		return pathes;
	}
	
	@Override
	public List<Long> getAllPathIDs(int syncStatus, String sortOrder) {
		String where = null;

		// Same filters as getAllPaths for 1 to 3, plus 4 for flagged and 5 for unflagged paths.
		// Other values return every id. sortOrder goes to the query unchanged.
		if (syncStatus == 1) {
			where = "rid=0";
		} else if (syncStatus == 2) {
			where = "synctime=-1";
		} else if (syncStatus == 3) {
			where = "rid!=0 and synctime!=-1";
		} else if (syncStatus == 4) {
			where = "to_be_deleted=1";
		} else if (syncStatus == 5) {
			where = "to_be_deleted!=1";
		}

		Cursor cursorSession = getPathCursor(new String[] { "_id" },
				where, null, sortOrder);
		ArrayList<Long> idList = new ArrayList<Long>();

		if (cursorSession != null) {
			idList.ensureCapacity(cursorSession.getCount());
			
			if (cursorSession.moveToFirst()) {
				do {
					idList.add(cursorSession.getLong(cursorSession
							.getColumnIndex("_id")));
				} while (cursorSession.moveToNext());
			}
			cursorSession.close();
		}
		return idList;
	}

	@Override
	public Path getPath(long path_id) {
		Path path = null;
		// A negative id returns null without querying.
		if (path_id >= 0) {
			Cursor cursor = null;
			try {
				cursor = getPathCursor(null, "_id=?",
						new String[] { Long.toString(path_id) },
						"_id");
				// Only the first row is used; _id is expected to match at most one path.
				if (cursor != null && cursor.moveToNext()) {
					path = this.createPath(cursor);
					cursor.close();
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}

		return path;
	}

	
}
