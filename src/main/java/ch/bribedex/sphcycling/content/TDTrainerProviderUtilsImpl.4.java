package ch.bribedex.sphcycling.content;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import ch.bribedex.sphcycling.util.SystemUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * Reads and writes sessions and subsessions through the ContentResolver. Every query cursor opened
 * here is closed before the method returns.
 */
public class TDTrainerProviderUtilsImpl implements TDTrainerProviderUtils {

	private final ContentResolver contentResolver;

	@Override
	public List<Session> getSessionsExcludedFromStats(long statisticTms, int period) {

        // getting dates starts from here
        long todayStartsAtSec = 0;
        long weekStartAtSec = 0;
        long monthStartAtSec = 0;
        long yearStartAtSec = 0;

        String selection = null;
        String[] selectionArgs = null;

        GregorianCalendar date = new GregorianCalendar();
        switch (period) {

            case 0:
                date.set(Calendar.HOUR_OF_DAY, 0);
                date.set(Calendar.MINUTE, 0);
                date.set(Calendar.SECOND, 0);
                date.set(Calendar.MILLISECOND, 0);
                todayStartsAtSec = SystemUtils.GetEpocDateTime( date.getTimeInMillis());

                // Picks sessions never synced (synctime -1) or synced after statisticTms whose
                // real start is strictly after today's midnight. A start exactly at the boundary
                // is left out.
                selection = "(synctime=-1 OR synctime>?) AND start_real>?";
                selectionArgs = new String[]{Long.toString(statisticTms), Long.toString(todayStartsAtSec)};
                break;

            case 1:
                date.set(Calendar.HOUR_OF_DAY, 0);
                date.set(Calendar.MINUTE, 0);
                date.set(Calendar.SECOND, 0);
                date.set(Calendar.MILLISECOND, 0);
                // The time fields are cleared first so the week start lands at midnight. Which day
                // counts as the first depends on the calendar's locale.
                date.set(Calendar.DAY_OF_WEEK, date.getFirstDayOfWeek());
                weekStartAtSec = SystemUtils.GetEpocDateTime( date.getTimeInMillis());

                selection = "(synctime=-1 OR synctime>?) AND start_real>?";
                selectionArgs = new String[]{Long.toString(statisticTms), Long.toString(weekStartAtSec)};

                break;
            case 2:
                date.set(Calendar.HOUR_OF_DAY, 0);
                date.set(Calendar.MINUTE, 0);
                date.set(Calendar.SECOND, 0);
                date.set(Calendar.MILLISECOND, 0);
                date.set(Calendar.DAY_OF_MONTH, 1);
                monthStartAtSec = SystemUtils.GetEpocDateTime( date.getTimeInMillis());

                selection = "(synctime=-1 OR synctime>?) AND start_real>?";
                selectionArgs = new String[]{Long.toString(statisticTms), Long.toString(monthStartAtSec)};
                break;
            case 3:
                date.set(Calendar.HOUR_OF_DAY, 0);
                date.set(Calendar.MINUTE, 0);
                date.set(Calendar.SECOND, 0);
                date.set(Calendar.MILLISECOND, 0);
                date.set(Calendar.DAY_OF_YEAR, 1);
                yearStartAtSec = SystemUtils.GetEpocDateTime( date.getTimeInMillis());

                selection = "(synctime=-1 OR synctime>?) AND start_real>?";
                selectionArgs = new String[]{Long.toString(statisticTms), Long.toString(yearStartAtSec)};
                break;
            // Any period other than 0 to 3 leaves selection and selectionArgs null, so this method
            // adds no filter to the query.
            default:
                break;
        }

        Cursor cursor = getSessionCursor(selection, selectionArgs, "_id");
        ArrayList<Session> listSession = new ArrayList<Session>();

        if( cursor != null ) {

            // Presizing to the row count avoids regrowth. An empty cursor yields an empty list,
            // never null.
            listSession.ensureCapacity(cursor.getCount());

            if( cursor.moveToFirst() ) {
                do {
                    listSession.add(createSession(cursor));

                } while (cursor.moveToNext());
            }

            // Closed once every row has been read, since createSession reads from the current row.
            cursor.close();
        }


        return listSession;
    }

	// Returns the sessions whose ghost id is -3.
	@Override
	public List<Session> getOrphanedSessions() {

        String selection = "ghost_id=?";
        String[] selectionArgs = {Long.toString(-3L)};

        Cursor cursor = getSessionCursor(selection, selectionArgs, "_id");
        ArrayList<Session> listSession = new ArrayList<Session>();

        if( cursor != null ) {

            listSession.ensureCapacity(cursor.getCount());

            if( cursor.moveToFirst() ) {
                do {
                    listSession.add(createSession(cursor));

                } while (cursor.moveToNext());
            }

            cursor.close();
        }
        return listSession;
    }

	@Override
	public List<Session> getSessionsByTrainingId(long trainingId, String sortOrder, boolean justPendingOnes) {

        String selection = "training_id=?";
        String[] selectionArgs = {Long.toString(trainingId)};

        if (justPendingOnes) {
            // Appended without a new argument, so selectionArgs still has exactly one entry.
            selection += " AND executed=0";
        }

        // getting sessions
        Cursor cursor = getSessionCursor(selection, selectionArgs, sortOrder);
        ArrayList<Session> listSession = new ArrayList<Session>();

        if( cursor != null ) {

            listSession.ensureCapacity(cursor.getCount());

            if( cursor.moveToFirst() ) {
                do {
                    listSession.add(createSession(cursor));

                } while (cursor.moveToNext());
            }

            cursor.close();
        }

        return listSession;
    }

	@Override
	public List<Long> getAllSessionIDs(int sync_status, String sortOrder) {

		String selection = null;
		
		// Status 1 means no remote id yet, 2 never synced, 3 both remote and synced, 4 marked for
		// deletion, 5 not marked. Any other value gives a null selection.
		if (sync_status == 1 ) { 

			// In this case it gets all not online yet
			selection = "rid=0";

		} else if( sync_status == 2) {
			selection = "synctime=-1";
		}
		else if( sync_status == 3 ) {
			selection = "rid!=0 and synctime!=-1";

		} else if( sync_status == 4 ) {
				selection = "to_be_deleted=1";
		}
		else if( sync_status == 5) {
			selection = "to_be_deleted!=1";
		}

		// getting session IDs
		Cursor cursor;
        // Only _id is fetched because the list holds ids alone.
        cursor = getSessionCursor(new String[]{"_id"}, selection, null, sortOrder);

        ArrayList<Long> listSessionIDs = new ArrayList<Long>();

		if( cursor != null ) {
			 listSessionIDs.ensureCapacity(cursor.getCount());
			
			if(cursor.moveToFirst()) {  
				do {
					int indexID = cursor.getColumnIndex("_id");
					Long sessionID = cursor.getLong(indexID);

					listSessionIDs.add(sessionID);
					
				}while( cursor.moveToNext() );
			}
			
			cursor.close();
		}
			return listSessionIDs;
	}

	@Override
	public List<Long> getExecutedSessionIDs(String sortOrder, boolean justWithoutPath) {

		Cursor cursor;
		String[] projection = {"_id"};
		
		// A nonzero start_real marks a session as executed here. Deleted-flagged sessions are
		// skipped.
		String selection = "start_real!=0 and to_be_deleted!=1";

		if( justWithoutPath ) {
			// path_id -1 marks a session with no path.
			selection += " and path_id=-1";
		}
		
        cursor = getSessionCursor(projection, selection, null, sortOrder);

        ArrayList<Long> listSessionIDs = new ArrayList<Long>();

		if( cursor != null ) {
			 listSessionIDs.ensureCapacity(cursor.getCount());
			
			if(cursor.moveToFirst()) {  
				do {
					// Getting Session ID
	    			int indexID = cursor.getColumnIndexOrThrow("_id");
	    			Long sessionID = cursor.getLong(indexID);

					listSessionIDs.add(sessionID);
					
				}while( cursor.moveToNext() );
			}
			
			cursor.close();
		}
			return listSessionIDs;
	}

	@Override
	public List<Long> getAllScheduledSessionIDs(int filter, long timeNow) {

        Cursor cursor;
        String[] projection = new String[]{"_id"};

        String selection = "start_scheduled!=0 AND executed=0 AND to_be_deleted!=1";

        // A filter other than 0, 1 or 2 adds nothing, so only the base scheduled, not executed,
        // not deleted condition applies.
        switch (filter) {
            case 0:
                // Keeps unexecuted non-automatic sessions scheduled less than 259200 units before
                // timeNow, plus every automatic one. timeNow must use the same unit as
                // start_scheduled. A future start gives a negative difference and always passes.
                // Example: timeNow 1000000, start 800000, difference 200000 is kept.
                selection += " AND (((" + timeNow + " - start_scheduled)<259200 AND automatic=0) OR automatic=1)";
                break;
            case 1:
                selection += " AND (" + timeNow + " - start_scheduled)<259200 AND automatic=0";
                break;
		    case 2:
			    selection += " AND automatic=1";
			    break;
        }

        // Ascending start_scheduled puts the earliest scheduled session first.
        cursor = getSessionCursor(projection, selection, null, "start_scheduled");

        ArrayList<Long> listSessionIDs = new ArrayList<Long>();

        if( cursor != null ) {
            listSessionIDs.ensureCapacity(cursor.getCount());

            if(cursor.moveToFirst()) {
                do {
                    // Getting Session ID
                    int indexID = cursor.getColumnIndexOrThrow("_id");
                    Long sessionID = cursor.getLong(indexID);

                    listSessionIDs.add(sessionID);

                }while( cursor.moveToNext() );
            }

            cursor.close();
        }
        return listSessionIDs;
    }
	
	@Override
	public Session getLastSession() {
	
		Session callBackSession = null;
		Cursor cursor = null;

		try {
			
			String[] projection = null;
			// Takes the row with the highest _id. Returns null on an empty table. The cursor is
			// closed in finally even if createSession throws.
			String selection = "_id=(select max(_id) from sessions)";

	        cursor = getSessionCursor( projection, selection, null, "_id");

			if( cursor != null ) {
	
				// A fresh cursor sits before the first row, so moveToNext reaches row one.
				if( cursor.moveToNext() ) {
					callBackSession = createSession(cursor);
				}
			}
		}
		finally {
			if( cursor != null ) {
				cursor.close();
			}
		}
		return callBackSession;	
	}

	@Override
	public Session getLastSessionExecutedByTrainingId(long trainingId) {

		Session callBackSession = null;
		Cursor cursor = null;

		try {

			String[] projection = null;
			// The subquery finds the earliest start_real of this training, but the outer query
			// matches any session with that value. When several match, the lowest _id is returned;
			// null when none match.
			String selection = "start_real=(select min(start_real) from sessions where training_id=?)";

			String[] selectionArgs = {Long.toString(trainingId)};
			cursor = getSessionCursor( projection, selection, selectionArgs, "_id");

			if( cursor != null ) {

				if( cursor.moveToNext() ) {
					callBackSession = createSession(cursor);
				}
			}
		}
		finally {
			if( cursor != null ) {
				cursor.close();
			}
		}
		return callBackSession;
	}

	@Override
	public Session getSession(long sessionId) {

		Session callBackSession = null;

		// A negative id returns null without querying.
		if( sessionId >= 0 ) {
			
			Cursor cursor = null;

			try {
				String[] projection = null;
				String selection = "_id=?";

				String[] selectionArgs = {Long.toString(sessionId)}; 
				cursor = getSessionCursor( projection, selection, selectionArgs, "_id");

				if( cursor != null) {

					if (cursor.moveToNext()) {
						callBackSession = createSession(cursor);
					}
				}
				
			}
			finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
		return callBackSession;
	}


	@Override
	public long getSessionRid(long sessionId) {

		long sessionRid;
		
		Session session = getSession(sessionId);
		// 0 is returned both for a missing session and for a negative id.
		if( session == null ) {
			sessionRid = 0;
		}
		else {
			sessionRid = session.getRid();
		}
		
		return sessionRid;
	}

	@Override
	public long getSessionIdByRid( long sessionRid) {

		long callBackID = -1;

		// -1 is returned for a negative rid or when no row matches. If several rows share the rid,
		// the lowest _id wins.
		if( sessionRid >= 0 ) {
			String[] projection = {"_id"};
			String selection = "rid=?";
			String[] selectionArgs = {Long.toString(sessionRid)};
			Cursor cursor = getSessionCursor(projection, selection, selectionArgs, "_id");

			if (cursor != null) {
				if (cursor.moveToFirst()) {
					callBackID = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
				}
				cursor.close();
			}
		}

		return callBackID;
	}
	
	@Override
	public Cursor getSessionCursor(String selection, String[] selectionArgs, String sortOrder) {
		// A null projection returns every column, which createSession needs.
		return getSessionCursor(null, selection, selectionArgs, sortOrder);
	}

	@Override
	public boolean checkSessionNameForDuplicates(String chosenName) {

		boolean callBackResult = false;

		// An empty name is never reported as a duplicate. A null name throws NullPointerException.
		// The match is exact, with no case folding.
		if( ! chosenName.isEmpty()) {
			String[] projection = {"_id"};
			String selection = "session_name=?";
			String[] selectionArgs = { chosenName };

			Cursor cursor = getSessionCursor(projection, selection, selectionArgs, "_id");

			if( cursor != null ) {
				if( cursor.getCount() > 0 ) { // duplicate set
					callBackResult = true;
				}
				cursor.close();
			}
		}
		return callBackResult;
	}

	@Override
	public Uri insertSession(Session session) {
		
		return contentResolver.insert(SessionsColumns.CONTENT_URI, createContentValues(session));
		
	}

	@Override
	public int bulkInsertSession(Session[] sessions, int length, long trainingId) {
		
		// length -1 means the whole array. Any other value must not exceed sessions.length, or the
		// loop throws ArrayIndexOutOfBoundsException.
		if( length == -1 ) {
			length = sessions.length;
		}

		ContentValues[] contentValuesArray = new ContentValues[length];

		for (int i = 0; i < length; i++) {
			contentValuesArray[i] = createContentValues(sessions[i]);
		}
		
		// Returns the row count reported by the provider's bulkInsert.
		return contentResolver.bulkInsert(SessionsColumns.CONTENT_URI, contentValuesArray);
		
	}

	@Override
	public void updateSession(Session session) {
		
		ContentValues values = createContentValues(session);
		
		// The whole row is rewritten from the session, matched by its _id.
		contentResolver.update(SessionsColumns.CONTENT_URI, values, "_id=?", new String[]{Long.toString(session.getId())});
	
	}
	
	private ContentValues createContentValues(Session session) {
		
		ContentValues values = new ContentValues();

		// A negative id leaves _id out of the values, so an insert does not set it and an update
		// does not overwrite it.
		if( session.getId() >= 0 ) {
		    values.put("_id", session.getId());
		}
		
		values.put("rid", session.getRid());

		values.put("synctime", session.getSyncTime());

		values.put("start_real", session.getStartReal());
		values.put("start_scheduled", session.getStartScheduled());
		values.put("stop_real", session.getStopReal());
		
		values.put("executed", session.getExecuted());

		values.put("weight_after", session.getWeightAfter());
		values.put("weight_before", session.getWeightBefore());
		values.put("effort_estimation", session.getEffortEstimation());
		values.put("effort_real", session.getEffortReal());

		values.put("training_load", session.getTrainingLoad());
		values.put("training_id", session.getTrainingId());
		
		values.put("training_clone_time", session.getTrainingCloneTime());

		values.put("training_relative_distance", session.getTrainingRelativeDist());

		values.put("session_name", session.getSessionName());
		values.put("session_type", session.getSessionType());
		values.put("session_target", session.getSessionTarget());

		values.put("session_model_id", session.getSessionModelId());

		values.put("automatic", session.getAutomatic());
		values.put("equipment_id", session.getEquipmentId());

		values.put("time_moving", session.getTimeMoving());
		values.put("time_total", session.getTimeTot());

		values.put("distance_total", session.getDistanceTot());

		values.put("latitude_min", session.getLatitudeMin());
		values.put("latitude_max", session.getLatitudeMax());

		values.put("longitude_min", session.getLongitudeMin());
		values.put("longitude_max", session.getLongitudeMax());
		
		values.put("speed_average", session.getSpeedAvg());
		values.put("speed_max", session.getSpeedMax());
		
		values.put("cadence_average", session.getCadenceAvg());
		values.put("calories_total", session.getCaloriesTot());
		values.put("heartrate_min", session.getHeartrateMin());
		values.put("heartrate_max", session.getHeartrateMax());
		values.put("heartrate_average", session.getHeartrateAvg());

		values.put("power_min", session.getPowerMin());
		values.put("power_max", session.getPowerMax());
		values.put("power_average", session.getPowerAvg());
		values.put("energy_total", session.getEnergyTot());

		values.put("elevation_min", session.getElevationMin());
		values.put("elevation_max", session.getElevationMax());
		values.put("elevation_total", session.getElevationTot());
		values.put("slope_min", session.getSlopeMin());
		values.put("slope_max", session.getSlopeMax());

		values.put("temperature_avg", session.getTemperatureAvg());
		values.put("wind_power_avg", session.getWindPowerAvg());
		values.put("wind_direction_avg", session.getWindDirectionAvg());

		values.put("samples_count", session.getSamplesCount());

		values.put("path_id", session.getPathId());

		values.put("ghost_id", session.getGhostId());
		values.put("ghost_result", session.getGhostResult());

		values.put("ground_type", session.getGroundType());
		values.put("weather_type", session.getWeatherType());

		values.put("to_be_deleted", session.getToBeDeleted());
		values.put("sync_post_exec", session.getSyncPostExec());

		values.put("privacy", session.getPrivacy());

		values.put("imported", session.getImported());

		values.put("first_id_sam", session.getFirstIdSam());
		values.put("last_id_sam", session.getLastIdSam());

		values.put("first_id_sub", session.getFirstIdSub());
		values.put("last_id_sub", session.getLastIdSub());

		return values;
	}

	@Override
	public Cursor getSessionCursor(String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		
		return contentResolver.query(SessionsColumns.CONTENT_URI, projection, selection, selectionArgs, sortOrder); 
	}
	
	//
	// ----------------- Subsessions -----------------
	//

	@Override
	public Subsession createSubsession(Cursor cursor) {

		int indexID = cursor.getColumnIndexOrThrow("_id");
		int indexRid = cursor.getColumnIndexOrThrow("rid");
		int indexUserID = cursor.getColumnIndexOrThrow("user_id");
		int indexSessionID = cursor.getColumnIndexOrThrow("session_id");
		int indexSubsessionModelID = cursor.getColumnIndexOrThrow("subsession_model_id");
		int indexName = cursor.getColumnIndexOrThrow("name");
		int indexDescription = cursor.getColumnIndexOrThrow("description");
		int indexSubsessionType = cursor.getColumnIndexOrThrow("subsession_type");
		int indexSubsessionValueMin = cursor.getColumnIndexOrThrow("subsession_value_min");
		int indexSubsessionValueMax = cursor.getColumnIndexOrThrow("subsession_value_max");
		int indexSubsessionValueBisMin = cursor.getColumnIndexOrThrow("subsession_value_bis_min");
		int indexSubsessionValueBisMax = cursor.getColumnIndexOrThrow("subsession_value_bis_max");
		int indexSubsessionDurationExpected = cursor.getColumnIndexOrThrow("duration_expected");
		int indexSubsessionDurationReal = cursor.getColumnIndexOrThrow("duration_real");
		int indexPosition = cursor.getColumnIndexOrThrow("position");
		int indexFirstId = cursor.getColumnIndexOrThrow("first_id");
		int indexLastId = cursor.getColumnIndexOrThrow("last_id");

		Subsession newSubsession = new Subsession();
			
		if( ! cursor.isNull(indexID) ) {
			newSubsession.setId( cursor.getLong(indexID) );
		}
		
		if( ! cursor.isNull(indexRid) ) {
			
			newSubsession.setRid( cursor.getLong(indexRid) );
		}
		
		if( ! cursor.isNull(indexUserID) ) {
			newSubsession.setUserId( cursor.getLong(indexUserID) );
		}

		if( ! cursor.isNull(indexSessionID) ) {
			newSubsession.setSessionId( cursor.getLong(indexSessionID) );
		}

		if( ! cursor.isNull(indexSubsessionModelID) ) {
			newSubsession.setSubsessionModelId( cursor.getLong(indexSubsessionModelID) );
		}
		
		if( ! cursor.isNull(indexName) ) {
			newSubsession.setName(cursor.getString(indexName));
		}
		
		if( ! cursor.isNull(indexDescription) ) {
			newSubsession.setDescription( cursor.getString(indexDescription) );
		}

		if( ! cursor.isNull(indexSubsessionType) ) {
			newSubsession.setSubsessionType( cursor.getInt(indexSubsessionType) );
		}

		if( ! cursor.isNull(indexSubsessionValueMin) ) {
			newSubsession.setSubsessionValueMin( cursor.getFloat(indexSubsessionValueMin) );
		}

		if( ! cursor.isNull(indexSubsessionValueMax) ) {
			newSubsession.setSubsessionValueMax( cursor.getFloat(indexSubsessionValueMax) );
		}

		if( ! cursor.isNull(indexSubsessionValueBisMin) ) {
			newSubsession.setSubsessionValueBisMin( cursor.getFloat(indexSubsessionValueBisMin) );
		}

		if( ! cursor.isNull(indexSubsessionValueBisMax) ) {
			newSubsession.setSubsessionValueBisMax( cursor.getFloat(indexSubsessionValueBisMax) );
		}

		if( ! cursor.isNull(indexSubsessionDurationExpected) ) {
			newSubsession.setDurationExpected( cursor.getInt(indexSubsessionDurationExpected) );
		}

		if( ! cursor.isNull(indexSubsessionDurationReal) ) {
			newSubsession.setDurationReal( cursor.getInt(indexSubsessionDurationReal) );
		}

		if( ! cursor.isNull(indexPosition) ) {
			newSubsession.setPosition( cursor.getInt(indexPosition) );
		}

		if( ! cursor.isNull(indexFirstId) ) {
			newSubsession.setFirstId( cursor.getLong(indexFirstId) );
		}

		if( ! cursor.isNull(indexLastId) ) {
			newSubsession.setLastId( cursor.getLong(indexLastId) );
		}

		return newSubsession;
	}

	@Override
	public void deleteAllSubsessions(){

		// A null where clause removes every subsession row.
		contentResolver.delete(SubsessionsColumns.CONTENT_URI, null, null);

	}

	@Override
	public void deleteSubsession(long subsessionId){

		contentResolver.delete(SubsessionsColumns.CONTENT_URI, "_id=?", new String[]{Long.toString(subsessionId)});

	}

    @Override
    public void deleteSubsessionsBySessionId(long sessionId){

        contentResolver.delete(SubsessionsColumns.CONTENT_URI, "session_id=?", new String[]{Long.toString(sessionId)});

    }

	@Override
	public List<Subsession> getAllSubsessions() {

		return getAllSubsessions(0);
	}

}
