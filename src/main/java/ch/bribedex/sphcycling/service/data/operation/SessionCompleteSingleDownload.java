/*
 * Downloads one session from the remote service over REST and mirrors it into the local provider.
 * execute reads the id of the session to fetch from a preference, checks connectivity, calls
 * downloadSingleSession, and reports success through a boolean extra in the returned Bundle.
 * downloadSingleSession authenticates with HTTP Basic credentials from preferences and takes the
 * first session of the response. It maps that session's remote ids to local ones, then inserts it,
 * rebuilds the existing local copy, or leaves the local copy alone, depending on whether the
 * session was executed remotely and locally. The provider utils field is assigned in execute and
 * read by downloadSingleSession, so execute must run first.
 */
package ch.bribedex.sphcycling.service.data.operation;

import android.content.Context;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;

import ch.bribedex.sphcycling.Log;
import ch.bribedex.sphcycling.R;
import ch.bribedex.sphcycling.content.CircuitLap;
import ch.bribedex.sphcycling.content.Session;
import ch.bribedex.sphcycling.content.Subsession;
import ch.bribedex.sphcycling.content.TDTrainerLocation;
import ch.bribedex.sphcycling.content.TDTrainerProviderUtils;
import ch.bribedex.sphcycling.io.rest.EndPoints;
import ch.bribedex.sphcycling.io.rest.api.SessionResource;
import ch.bribedex.sphcycling.io.rest.model.SessionResponse;
import ch.bribedex.sphcycling.io.rest.model.SessionRest;
import ch.bribedex.sphcycling.util.PrefUtils;
import ch.bribedex.sphcycling.util.SyncUtils;
import ch.bribedex.sphcycling.util.SystemUtils;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.exception.DataException;
import com.foxykeep.datadroid.requestmanager.Request;
import com.foxykeep.datadroid.service.RequestService;

import java.util.ArrayList;
import java.util.List;

import org.restlet.data.ChallengeResponse;
import org.restlet.data.ChallengeScheme;
import org.restlet.resource.ClientResource;

/**
 * Operation run by the request service. Both instance fields are reassigned at the start of each
 * execute call, so an instance only holds state for the call currently running.
 */
public class SessionCompleteSingleDownload implements RequestService.Operation {
	
	/**
	 * Log tag made of the "SPH." prefix followed by the simple class name; every log call in this
	 * class uses it.
	 */
	public static final String TAG = "SPH." + SessionCompleteSingleDownload.class.getSimpleName(); 
	
	/**
	 * Result bundle returned by execute. It is recreated on each call with the result extra set to
	 * false, so every early return reports failure without further work.
	 */
	private Bundle bundle;
	
	/** Provider utils */
	private TDTrainerProviderUtils tdtProviderUtils;
	
	/**
	 * Entry point called by the request service. It starts with a false result and aborts if there
	 * is no network. It then looks up the session whose local id is stored under the
	 * fast-synchronizing preference key and downloads it. Next it clears that key back to -1 and
	 * fetches the preview if needed. Only then does it flip the result to true. The request
	 * argument is not read; the target session comes only from preferences.
	 */
	@Override
	public Bundle execute(Context context, Request request) throws
			ConnectionException, DataException {

		// SE NON E' CONNESSO A INTERNET
		bundle = new Bundle();		
		// Only the last step of this method sets the extra to true. A caller reading it therefore
		// sees false for no network, a missing local session, or a failed download alike.
		bundle.putBoolean("ch.bribedex.sphcycling.extra.sessionDownloadResult", false);
		// With no network the method returns at once and leaves the preference key unchanged, so
		// the same session id is still stored afterwards.
		if(!SystemUtils.isGenericNetworkConnected(context)){
			Log.e(TAG, "Synchronization procedure aborted!");
			return bundle;
		}

		// INITIALIZATION
		tdtProviderUtils = TDTrainerProviderUtils.Factory.get(context);
		
		// DOWNLOAD SEQUENCE (BASIC SYNCHRONIZATION)  
		// sessionId: identifica una delle sessioni da scaricare
		final long sessionId = PrefUtils.getLong(context, R.string.flag_app_is_synchronizing_fast_key, -1L);
		// The preference holds a local session id and defaults to -1 when unset. A null session
		// ends the call with a false result, and on this path the key keeps its value, unlike the
		// failure path just below.
		Session session = tdtProviderUtils.getSession(sessionId);
		if(session == null){
			return bundle;
		}
		Log.d(TAG, "Downloading single session '" + session.getSessionName() + "'...");
		// downloadSingleSession reads only getRid() from this object. The rows it writes are found
		// again through that remote id rather than through this instance.
		boolean success = downloadSingleSession(context, session);
		if(!success){
			// The key is reset to -1 on failure as well as on success. After this call it no
			// longer names the session, whether the download worked or not. downloadSingleSession
			// also resets it itself when it catches an exception.
			PrefUtils.setLong(context, R.string.flag_app_is_synchronizing_fast_key, -1L);
			return bundle;
		}
		PrefUtils.setLong(context, R.string.flag_app_is_synchronizing_fast_key, -1L);
		
		// The preview step runs only after a successful download and after the key has been
		// cleared. Nothing it returns affects the result flag set below.
		SyncUtils.downloadSessionPreviewIfNeeded(context, sessionId);

		// Reaching this line means the session was found, the download returned true and the
		// preview call returned; only now does the result extra become true.
		bundle.putBoolean("ch.bribedex.sphcycling.extra.sessionDownloadResult", true);
		return bundle;
		
    }

	/**
	 * Download a single session from remote.
	 */
	public boolean downloadSingleSession(Context context, Session session)
	{
		// END-POINT
		String endpoint = EndPoints.generateDownloadSingleSessionEndpoint(context, session.getRid(), false);
		// The endpoint is built from the session's remote id. The ClientResource created here is
		// released by the finally block at the end of this method on every exit from the try
		// block.
		ClientResource client = new ClientResource(endpoint);
		
		// SET SECURITY: USERNAME, PASSWORD
		String username = PrefUtils.getString(context, R.string.settings_profile_account_username_key, "");
		// Username and password come from the profile preferences, with empty strings as defaults
		// when unset. They are sent as HTTP Basic credentials.
		String password = PrefUtils.getString(context, R.string.settings_profile_account_password_key, "");
		ChallengeScheme scheme = ChallengeScheme.HTTP_BASIC;
		ChallengeResponse authentication = new ChallengeResponse(scheme, username, password);
		// The challenge response is attached before the proxy is created below, so the download
		// request carries the credentials.
		client.setChallengeResponse(authentication);
    	
		// Any exception thrown inside this block is caught below, the fast-synchronizing key is
		// cleared and false is returned. This includes a NumberFormatException from Long.valueOf
		// on a URI segment or a runtime exception from a lookup.
		try {
			
			// Call
			SessionResource resource = client.wrap(SessionResource.class);
			
			// ----------------------------------------------------------------
			// SESSION (WITH ALL THE FOREIGN ELEMENTS)
			// ----------------------------------------------------------------
			SessionResponse response = resource.download();
			// download() performs the remote call through the proxy interface. Connection or
			// server failures surface as exceptions and end in the catch block.
			Log.d(TAG, "New session data downloaded");

			// Save results
			if(response == null || response.getSessions().size() == 0) return false;
			// Only the first element of the sessions list is used; further sessions in the
			// response are ignored. A null response or an empty list has already returned false,
			// and the cast expects that element to be a SessionRest.
			SessionRest sessionRest = (SessionRest) response.getSessions().get(0);

			// Corrotta
			if (sessionRest == null) return false;

			// Session Type: il tipo 0 viene decodificato in base al flag automatic
			int sessionType = sessionRest.getSessionType();
			// Type 0 is never stored. It becomes 10 when getAutomatic() is 0 and 11 for any other
			// automatic value; for example, automatic 1 gives 11. The series-matching steps below
			// test for exactly 10 and 11, so only sessions that arrive as 0, 10 or 11 get
			// per-sample subsession ids.
			if(sessionType == 0){
				if(sessionRest.getAutomatic() == 0)
					sessionType = 10;
				else
					sessionType = 11;
			}
			
			// Ghost data
			long ghostId = -1;
			// The ghost id stays -1 for every type other than 6. For type 6 the remote ghost id is
			// translated to a local session id. If no local session has that remote id, the lookup
			// gives -1 and -3 is stored instead, so an unresolved ghost differs from the plain -1.
			if(sessionType == 6){
				ghostId = tdtProviderUtils.getSessionIdByRid(sessionRest.getGhostId());
				if(ghostId == -1){
					ghostId = -3;
				}
			}
			
			// Path
			long pathId = sessionRest.getPathId();
			// A remote path id of 0 is stored as -1. Any other value is translated through
			// getPathIdByRid, and the result is stored exactly as that lookup returns it.
			if(pathId != 0){
				pathId = tdtProviderUtils.getPathIdByRid(pathId);
			} else {
				pathId = -1;
			}

			// ----------------------------------------------------------------
			// DIVIDO IN BASE AL FATTO CHE LA SESSION SIA GIA' STATA EESEGUITA
			// ----------------------------------------------------------------
			if(sessionRest.getExecuted() == 1)
			{

				// Controllo se la session è già stata inserita nella local-storage
				long localSessionId = tdtProviderUtils.getSessionIdByRid(sessionRest.getRemoteId());

				// ----------------------------------------------------------------
				// NON C'E'
				// ----------------------------------------------------------------
				if(localSessionId == -1)
				{
					// Remote session executed and no local row with its remote id. A new session
					// row is inserted with executed 1, then its subsessions, laps and samples are
					// inserted. Finally the row is updated with the first and last child ids,
					// which exist only after the inserts.
					Log.d(TAG, "Inserisco la session remota (eseguita): " + sessionRest.getRemoteId());
					
					// SESSION
					Session newSession = new Session();
					// The remote id is stored on the row, so a later download of the same session
					// finds it through getSessionIdByRid and takes one of the update branches
					// instead of inserting again.
					newSession.setRid(sessionRest.getRemoteId());
					// Sync time is the response-level timestamp, not a per-session value. Every
					// branch that writes a session uses this same value.
					newSession.setSyncTime(response.getTimestamp());
					newSession.setStartReal(sessionRest.getStartReal());
					newSession.setStartScheduled(sessionRest.getStartScheduled());
					newSession.setStopReal(sessionRest.getStopReal());
					// Executed is set to 1 here because this whole branch handles sessions the
					// remote reports as executed.
					newSession.setExecuted(1);
					newSession.setWeightBefore(sessionRest.getWeightBefore());
					newSession.setWeightAfter(sessionRest.getWeightAfter());
					newSession.setEffortEstimation(sessionRest.getEffortEstimation());
					newSession.setEffortReal(sessionRest.getEffortReal());
					newSession.setTrainingLoad(sessionRest.getTrainingLoad());
					newSession.setTrainingId(sessionRest.getTrainingId());
					newSession.setTrainingCloneTime(sessionRest.getTrainingCloneTime());
					newSession.setTrainingRelativeDist(sessionRest.getTrainingRelativeDist());
					newSession.setSessionName(sessionRest.getSessionName());
					newSession.setSessionType(sessionType);
					newSession.setSessionTarget(sessionRest.getSessionTarget());
					// Session model and equipment arrive as remote ids and are translated to local
					// ids. Each lookup result is stored as returned, with no special handling when
					// nothing matches.
					newSession.setSessionModelId(tdtProviderUtils.getSessionModelIdByRid(sessionRest.getSessionModelId()));
					newSession.setAutomatic(sessionRest.getAutomatic());
					newSession.setEquipmentId(tdtProviderUtils.getEquipmentIdByRid(sessionRest.getEquipmentId()));
					newSession.setTimeMoving(sessionRest.getTimeMoving());
					newSession.setTimeTot(sessionRest.getTimeTot());
					newSession.setDistanceTot(sessionRest.getDistanceTot());
					newSession.setLatitudeMin(sessionRest.getLatitudeMin());
					newSession.setLatitudeMax(sessionRest.getLatitudeMax());
					newSession.setLongitudeMin(sessionRest.getLongitudeMin());
					newSession.setLongitudeMax(sessionRest.getLongitudeMax());
					newSession.setSpeedAvg(sessionRest.getSpeedAvg());
					newSession.setSpeedMax(sessionRest.getSpeedMax());
					newSession.setCadenceAvg(sessionRest.getCadenceAvg());
					newSession.setCaloriesTot(sessionRest.getCaloriesTot());
					newSession.setHeartrateMin(sessionRest.getHeartrateMin());
					newSession.setHeartrateMax(sessionRest.getHeartrateMax());
					newSession.setHeartrateAvg(sessionRest.getHeartrateAvg());
					newSession.setPowerMin(sessionRest.getPowerMin());
					newSession.setPowerMax(sessionRest.getPowerMax());
					newSession.setPowerAvg(sessionRest.getPowerAvg());
					newSession.setEnergyTot(sessionRest.getEnergyTot());
					newSession.setElevationMin(sessionRest.getElevationMin());
					newSession.setElevationMax(sessionRest.getElevationMax());
					newSession.setElevationTot(sessionRest.getElevationTot());
					newSession.setSlopeMin(sessionRest.getSlopeMin());
					newSession.setSlopeMax(sessionRest.getSlopeMax());
					newSession.setTemperatureAvg(sessionRest.getTemperatureAvg());
					newSession.setWindPowerAvg(sessionRest.getWindPowerAvg());
					newSession.setWindDirectionAvg(sessionRest.getWindDirectionAvg());
					newSession.setSamplesCount(sessionRest.getSamplesCount());
					newSession.setPathId(pathId);
					newSession.setGhostId(ghostId);
					newSession.setGhostResult(sessionRest.getGhostResult());
					newSession.setGroundType(sessionRest.getGroundType());
					newSession.setWeatherType(sessionRest.getWeatherType());
					// Downloaded rows are always stored with toBeDeleted 0, in every branch of
					// this method.
					newSession.setToBeDeleted(0);
					// Sessions executed remotely are stored with syncPostExec 1 in all three
					// executed branches. The two non-executed branches that write a session store
					// 0.
					newSession.setSyncPostExec(1);
					newSession.setPrivacy(sessionRest.getPrivacy());
					newSession.setImported(sessionRest.getImported());
					// The provider returns the URI of the new row. Its last path segment is parsed
					// below as the local session id, which every child row of this branch
					// references.
					Uri uri = tdtProviderUtils.insertSession(newSession);

					// SUBSESSION
					long sessionIdNew = Long.valueOf(uri.getLastPathSegment());
					// These track the local ids of the first and last inserted subsession. The
					// first insert sets both, and later inserts move only the last. Inserts that
					// return 40, 41 and 42 give firstIdSub 40 and lastIdSub 42. With no
					// subsessions, both stay -1.
					long firstSubsessionId = -1, lastFirstSubsessionId = -1;
					// Subsessions are inserted in response order, so first and last follow the
					// order of getSubsessionRests().
					for(SessionRest.SubsessionRest subsessionRest : sessionRest.getSubsessionRests()){

						// Subsession
						Subsession subsession = new Subsession();
						subsession.setRid(subsessionRest.getRemoteId());
						// Downloaded subsessions always get user id 0, in every branch that
						// inserts them.
						subsession.setUserId(0L);
						subsession.setSessionId(sessionIdNew);
						// The subsession model id is translated from its remote id to a local id,
						// like the session model id above.
						subsession.setSubsessionModelId(tdtProviderUtils.getSubsessionModelIdByRid(
								subsessionRest.getSubsessionModelId()));
						subsession.setName(subsessionRest.getName());
						subsession.setDescription(subsessionRest.getDescription());
						subsession.setSubsessionType(subsessionRest.getSubsessionType());
						subsession.setSubsessionValueMin(subsessionRest.getSubsessionValueMin());
						subsession.setSubsessionValueMax(subsessionRest.getSubsessionValueMax());
						subsession.setSubsessionValueBisMin(subsessionRest.getSubsessionValueBisMin());
						subsession.setSubsessionValueBisMax(subsessionRest.getSubsessionValueBisMax());
						subsession.setDurationExpected(subsessionRest.getDurationExpected());
						subsession.setDurationReal(subsessionRest.getDurationReal());
						subsession.setPosition(subsessionRest.getPosition());
						// The uri variable is reused from the session insert and now holds the new
						// subsession row's URI.
						uri = tdtProviderUtils.insertSubsession(subsession);

						// IDs
						long subsessionId = Long.valueOf(uri.getLastPathSegment());

						// Only the very first insert replaces the -1 sentinel, so
						// firstSubsessionId never moves after the first subsession.
						if(firstSubsessionId == -1)
							firstSubsessionId = subsessionId;

						lastFirstSubsessionId = subsessionId;

					}

					// LAPS
					for(SessionRest.LapRest lapR : sessionRest.getLapRests()){
						// Laps carry only counter, time and the new session id. Their local ids
						// are not recorded, and the session row keeps no lap bounds.
						CircuitLap lap = new CircuitLap();
						lap.setLapCounter(lapR.getLapCounter());
						lap.setLapTime(lapR.getLapTime());
						lap.setSessionId(sessionIdNew);
						tdtProviderUtils.insertCircuitLap(lap);
					}
					
					// SAMPLES
					long firstSessionSampleId = -1, lastFirstSessionSampleId = -1;
					// Samples are inserted one by one in response order. Their first and last
					// local ids are tracked the same way as for subsessions, and both stay -1 when
					// the response has no samples.
					for (SessionRest.SessionSampleRest sessionSampleR : sessionRest.getSessionSampleRests()){

						// SESSION SAMPLE
						TDTrainerLocation location = new TDTrainerLocation("");
						// All sample fields are copied straight from the response without
						// conversion; only the session id and subsession id are set locally.
						location.setTimeRelative(sessionSampleR.getTimestampRelative());
						location.setAltitude(sessionSampleR.getAltitude());
						location.setCalories(sessionSampleR.getCalories());
						location.setHeartrate(sessionSampleR.getHeartrate());
						location.setLatitude(sessionSampleR.getLatitude());
						location.setLongitude(sessionSampleR.getLongitude());
						location.setSlope(sessionSampleR.getSlope());
						location.setSpeed(sessionSampleR.getSpeed());
						location.setCadence(sessionSampleR.getCadence());
						location.setTemperature(sessionSampleR.getTemperature());
						location.setTime(sessionSampleR.getTimestamp());
						location.setSessionId(sessionIdNew);
						location.setAccuracy(sessionSampleR.getAccuracy());
						location.setBearing(sessionSampleR.getBearing());
						location.setEnergyTot(sessionSampleR.getEnergyTot());
						location.setPower(sessionSampleR.getPower());
						location.setWindPower(sessionSampleR.getWindPower());
						location.setWindDirection(sessionSampleR.getWindDirection());
						location.setLap(sessionSampleR.getLap());
						// Every sample starts with subsession id -1. For types 10 and 11 the
						// matching pass below rewrites it for samples inside some subsession's id
						// range; all other samples keep -1.
						location.setSubsessionId(-1L);
						location.setDistance(sessionSampleR.getDistance());
						location.setSensorDataSet(null);
						// The session id is passed to the insert call as well as set on the
						// location itself.
						uri = tdtProviderUtils.insertSessionSample(location, sessionIdNew);

						// IDs
						long sessionSampleId = Long.valueOf(uri.getLastPathSegment());

						if(firstSessionSampleId == -1)
							firstSessionSampleId = sessionSampleId;

						// After the loop this holds the id returned by the last insert, which is
						// what setLastIdSam receives below.
						lastFirstSessionSampleId = sessionSampleId;

					}

					// ID First and Last subsession/session_sample
					newSession.setId(sessionIdNew);
					// These bounds summarise the child rows on the session. Each pair stays -1
					// when its child list in the response was empty.
					newSession.setFirstIdSam(firstSessionSampleId);
					newSession.setLastIdSam(lastFirstSessionSampleId);
					newSession.setFirstIdSub(firstSubsessionId);
					newSession.setLastIdSub(lastFirstSubsessionId);
					// newSession was built without a row id. setId just above supplies the id from
					// the insert URI so this update can address the row. The second write is
					// needed because the child bounds only exist after the children are inserted.
					tdtProviderUtils.updateSession(newSession);
					
					// Se la sessione scaricata è una serie, posso effettuare i match
					// tra i lati del path e i subsession_n
					if(sessionType == 10 || sessionType == 11){
						// Holds the updated subsessions, with their id ranges, in response order
						// for the second pass. The order matters because the first containing
						// range wins.
						List<Subsession> subsessions = new ArrayList<Subsession>();
						for(SessionRest.SubsessionRest subsessionRest : sessionRest.getSubsessionRests()){
							
							// Calculating first and last id
							long firstId = -1, lastId = -1;
							// A start or end timestamp of 0 skips its lookup and leaves that bound
							// at -1. With lastId -1, no sample id above -1 matches the range. With
							// only firstId -1, the range reaches every sample id up to lastId.
							if(subsessionRest.getTimeStart() != 0){
								firstId = tdtProviderUtils.getSessionSampleIdByTimestamp(
										subsessionRest.getTimeStart());
							}
							if(subsessionRest.getTimeEnd() != 0){
								lastId = tdtProviderUtils.getSessionSampleIdByTimestamp(
										subsessionRest.getTimeEnd());
							}
							
							// COMMIT FIRST AND LAST ID
							long subsessionId = tdtProviderUtils.getSubsessionIdByRid(subsessionRest.getRemoteId());
							// The subsession just inserted is read back by remote id, so the
							// object carries its local id. The sample pass below writes that local
							// id into each matching sample.
							Subsession subsession = tdtProviderUtils.getSubsession(subsessionId);
							subsession.setFirstId(firstId);
							subsession.setLastId(lastId);
							tdtProviderUtils.updateSubsession(subsession);
							// The object added here already holds firstId and lastId, so the
							// sample pass needs no further provider reads for the ranges.
							subsessions.add(subsession);
							
						}
						
						// Calcolo il subsessionId di ogni sessionSample
						for(Location sample : tdtProviderUtils.getSessionSamplesBySessionId(sessionIdNew, false, 0)){
							
							// Sample Id
							long sampleId = ((TDTrainerLocation)sample).getId();
							
							// Check
							for(Subsession subsession : subsessions){
								// Inclusive range test. With firstId 120 and lastId 180, samples
								// 120 through 180 match and 181 does not. The break stops at the
								// first match, so with overlapping ranges the earlier subsession
								// in response order wins.
								if((sampleId >= subsession.getFirstId()) && (sampleId <= subsession.getLastId())){
									((TDTrainerLocation)sample).setSubsessionId(subsession.getId());
									// Each matched sample is written back with its own update
									// call. Samples with no match are not written again and keep
									// -1.
									tdtProviderUtils.updateSessionSample(sample, sessionIdNew);
									break;
								}
							}
							
						}
						
					}
					
				}

				// ----------------------------------------------------------------
				// C'E'
				// ----------------------------------------------------------------
				else {

					// Remote session executed and a local row exists. The local executed flag
					// picks one of the two branches below. Both perform the same deletes, field
					// copies, child inserts and matching, and differ only in their log message.
					Session localSession = tdtProviderUtils.getSession(localSessionId);

					// ----------------------------------------------------------------
					// C'E': GIA' E' STATA ESEGUITA IN LOCALE
					// ----------------------------------------------------------------
					if(localSession.getExecuted() == 1){

						// Local and remote both executed, and the remote copy replaces the local
						// one. Existing subsessions, laps and samples are deleted first, so the
						// inserts below do not mix old and new children under the same session id.
						Log.d(TAG, "Sostituisco la session locale (eseguita in remoto): "
								+ sessionRest.getRemoteId());
						
						// Elimino subsession, lap e samples
						tdtProviderUtils.deleteSubsessionsBySessionId(localSessionId);
						tdtProviderUtils.deleteCircuitLapsBySessionId(localSessionId);
						// The deletions run before any insert. Moving them after the inserts would
						// also remove the new rows, because all are keyed by localSessionId.
						tdtProviderUtils.deleteSessionSamplesBySessionId(localSessionId);
						
						// SESSION (aggiorno i dati altrimenti non ci sarà coerenza)
						localSession.setRid(sessionRest.getRemoteId());
						// Every field is overwritten from the response. No setId call is made
						// here; the object loaded from the provider is passed to updateSession as
						// it is.
						localSession.setSyncTime(response.getTimestamp());
						localSession.setStartReal(sessionRest.getStartReal());
						localSession.setStartScheduled(sessionRest.getStartScheduled());
						localSession.setStopReal(sessionRest.getStopReal());
						localSession.setExecuted(1);
						localSession.setWeightBefore(sessionRest.getWeightBefore());
						localSession.setWeightAfter(sessionRest.getWeightAfter());
						localSession.setEffortEstimation(sessionRest.getEffortEstimation());
						localSession.setEffortReal(sessionRest.getEffortReal());
						localSession.setTrainingLoad(sessionRest.getTrainingLoad());
						localSession.setTrainingId(sessionRest.getTrainingId());
						localSession.setTrainingCloneTime(sessionRest.getTrainingCloneTime());
						localSession.setTrainingRelativeDist(sessionRest.getTrainingRelativeDist());
						localSession.setSessionName(sessionRest.getSessionName());
						localSession.setSessionType(sessionType);
						localSession.setSessionTarget(sessionRest.getSessionTarget());
						localSession.setSessionModelId(tdtProviderUtils.getSessionModelIdByRid(sessionRest.getSessionModelId()));
						localSession.setAutomatic(sessionRest.getAutomatic());
						localSession.setEquipmentId(tdtProviderUtils.getEquipmentIdByRid(sessionRest.getEquipmentId()));
						localSession.setTimeMoving(sessionRest.getTimeMoving());
						localSession.setTimeTot(sessionRest.getTimeTot());
						localSession.setDistanceTot(sessionRest.getDistanceTot());
						localSession.setLatitudeMin(sessionRest.getLatitudeMin());
						localSession.setLatitudeMax(sessionRest.getLatitudeMax());
						localSession.setLongitudeMin(sessionRest.getLongitudeMin());
						localSession.setLongitudeMax(sessionRest.getLongitudeMax());
						localSession.setSpeedAvg(sessionRest.getSpeedAvg());
						localSession.setSpeedMax(sessionRest.getSpeedMax());
						localSession.setCadenceAvg(sessionRest.getCadenceAvg());
						localSession.setTemperatureAvg(sessionRest.getTemperatureAvg());
						localSession.setWindPowerAvg(sessionRest.getWindPowerAvg());
						localSession.setWindDirectionAvg(sessionRest.getWindDirectionAvg());
						localSession.setCaloriesTot(sessionRest.getCaloriesTot());
						localSession.setHeartrateMin(sessionRest.getHeartrateMin());
						localSession.setHeartrateMax(sessionRest.getHeartrateMax());
						localSession.setHeartrateAvg(sessionRest.getHeartrateAvg());
						localSession.setPowerMin(sessionRest.getPowerMin());
						localSession.setPowerMax(sessionRest.getPowerMax());
						localSession.setPowerAvg(sessionRest.getPowerAvg());
						localSession.setEnergyTot(sessionRest.getEnergyTot());
						localSession.setElevationMin(sessionRest.getElevationMin());
						localSession.setElevationMax(sessionRest.getElevationMax());
						localSession.setElevationTot(sessionRest.getElevationTot());
						localSession.setSlopeMin(sessionRest.getSlopeMin());
						localSession.setSlopeMax(sessionRest.getSlopeMax());
						localSession.setSamplesCount(sessionRest.getSamplesCount());
						localSession.setPathId(pathId);
						localSession.setGhostId(ghostId);
						localSession.setGhostResult(sessionRest.getGhostResult());
						localSession.setGroundType(sessionRest.getGroundType());
						localSession.setWeatherType(sessionRest.getWeatherType());
						localSession.setToBeDeleted(0);
						localSession.setSyncPostExec(1);
						localSession.setPrivacy(sessionRest.getPrivacy());
						localSession.setImported(sessionRest.getImported());						

						// SUBSESSION & LAP & SAMPLE
						long firstSubsessionId = -1, lastFirstSubsessionId = -1;
						// Children are rebuilt as in the insert branch, but keyed by the existing
						// localSessionId, with the same first and last id tracking.
						for(SessionRest.SubsessionRest subsessionRest : sessionRest.getSubsessionRests()){

							// Subsession
							Subsession subsession = new Subsession();
							subsession.setRid(subsessionRest.getRemoteId());
							subsession.setUserId(0L);
							subsession.setSessionId(localSessionId);
							subsession.setSubsessionModelId(tdtProviderUtils.getSubsessionModelIdByRid(
									subsessionRest.getSubsessionModelId()));
							subsession.setName(subsessionRest.getName());
							subsession.setDescription(subsessionRest.getDescription());
							subsession.setSubsessionType(subsessionRest.getSubsessionType());
							subsession.setSubsessionValueMin(subsessionRest.getSubsessionValueMin());
							subsession.setSubsessionValueMax(subsessionRest.getSubsessionValueMax());
							subsession.setSubsessionValueBisMin(subsessionRest.getSubsessionValueBisMin());
							subsession.setSubsessionValueBisMax(subsessionRest.getSubsessionValueBisMax());
							subsession.setDurationExpected(subsessionRest.getDurationExpected());
							subsession.setDurationReal(subsessionRest.getDurationReal());
							subsession.setPosition(subsessionRest.getPosition());
							Uri uri = tdtProviderUtils.insertSubsession(subsession);

							// IDs
							long subsessionId = Long.valueOf(uri.getLastPathSegment());

							if(firstSubsessionId == -1)
								firstSubsessionId = subsessionId;

							lastFirstSubsessionId = subsessionId;

						}
						
						// LAPS
						for(SessionRest.LapRest lapR : sessionRest.getLapRests()){
							// Laps are re-inserted under the existing session id after the earlier
							// deleteCircuitLapsBySessionId call removed the old ones.
							CircuitLap lap = new CircuitLap();
							lap.setLapCounter(lapR.getLapCounter());
							lap.setLapTime(lapR.getLapTime());
							lap.setSessionId(localSessionId);
							tdtProviderUtils.insertCircuitLap(lap);
						}

						// SAMPLES
						long firstSessionSampleId = -1, lastFirstSessionSampleId = -1;
						// Samples are re-inserted from the response, and their bounds replace the
						// ones of the deleted samples.
						for (SessionRest.SessionSampleRest sessionSampleR : sessionRest.getSessionSampleRests()){

							// SESSION SAMPLE
							TDTrainerLocation location = new TDTrainerLocation("");
							location.setTimeRelative(sessionSampleR.getTimestampRelative());
							location.setAltitude(sessionSampleR.getAltitude());
							location.setCalories(sessionSampleR.getCalories());
							location.setHeartrate(sessionSampleR.getHeartrate());
							location.setLatitude(sessionSampleR.getLatitude());
							location.setLongitude(sessionSampleR.getLongitude());
							location.setSlope(sessionSampleR.getSlope());
							location.setSpeed(sessionSampleR.getSpeed());
							location.setCadence(sessionSampleR.getCadence());
							location.setTemperature(sessionSampleR.getTemperature());
							location.setTime(sessionSampleR.getTimestamp());
							location.setSessionId(localSessionId);
							location.setAccuracy(sessionSampleR.getAccuracy());
							location.setBearing(sessionSampleR.getBearing());
							location.setEnergyTot(sessionSampleR.getEnergyTot());
							location.setPower(sessionSampleR.getPower());
							location.setWindPower(sessionSampleR.getWindPower());
							location.setWindDirection(sessionSampleR.getWindDirection());
							location.setLap(sessionSampleR.getLap());
							location.setSubsessionId(-1L);
							location.setDistance(sessionSampleR.getDistance());
							location.setSensorDataSet(null);
							Uri uri = tdtProviderUtils.insertSessionSample(location, localSessionId);

							// IDs
							long sessionSampleId = Long.valueOf(uri.getLastPathSegment());

							if(firstSessionSampleId == -1)
								firstSessionSampleId = sessionSampleId;

							lastFirstSessionSampleId = sessionSampleId;
						}

						// ID First and Last subsession/session_sample
						localSession.setFirstIdSam(firstSessionSampleId);
						// The bounds come only from the inserts in this call; the ids of the
						// deleted children do not appear in the updated row.
						localSession.setLastIdSam(lastFirstSessionSampleId);
						localSession.setFirstIdSub(firstSubsessionId);
						localSession.setLastIdSub(lastFirstSubsessionId);
						// One update writes both the response fields copied above and the new
						// child bounds, after every child insert has finished.
						tdtProviderUtils.updateSession(localSession);
						
						// Se la sessione scaricata è una serie, posso effettuare i match
						// tra i lati del path e i subsession_n
						if(sessionType == 10 || sessionType == 11){
							// Same two-pass series matching as in the insert branch, applied to
							// the rows stored under localSessionId.
							List<Subsession> subsessions = new ArrayList<Subsession>();
							for(SessionRest.SubsessionRest subsessionRest : sessionRest.getSubsessionRests()){
								
								// Calculating first and last id
								long firstId = -1, lastId = -1;
								// As above, a zero timestamp leaves the bound at -1 without a
								// lookup.
								if(subsessionRest.getTimeStart() != 0){
									firstId = tdtProviderUtils.getSessionSampleIdByTimestamp(
											subsessionRest.getTimeStart());
								}
								if(subsessionRest.getTimeEnd() != 0){
									lastId = tdtProviderUtils.getSessionSampleIdByTimestamp(
											subsessionRest.getTimeEnd());
								}
								
								// COMMIT FIRST AND LAST ID
								long subsessionId = tdtProviderUtils.getSubsessionIdByRid(subsessionRest.getRemoteId());
								// The re-inserted subsession is read back by remote id to get its
								// local id for the sample assignment.
								Subsession subsession = tdtProviderUtils.getSubsession(subsessionId);
								subsession.setFirstId(firstId);
								subsession.setLastId(lastId);
								tdtProviderUtils.updateSubsession(subsession);
								subsessions.add(subsession);
								
							}
							
							// Calcolo il subsessionId di ogni sessionSample
							for(Location sample : tdtProviderUtils.getSessionSamplesBySessionId(localSessionId, false, 0)){
								
								// Sample Id
								long sampleId = ((TDTrainerLocation)sample).getId();
								
								// Check
								for(Subsession subsession : subsessions){
									// Same inclusive range test and first-match rule as in the
									// insert branch.
									if((sampleId >= subsession.getFirstId()) && (sampleId <= subsession.getLastId())){
										((TDTrainerLocation)sample).setSubsessionId(subsession.getId());
										tdtProviderUtils.updateSessionSample(sample, localSessionId);
										break;
									}
								}
								
							}
							
						}

					} 

					// ----------------------------------------------------------------
					// NON E' ANCORA STATA ESEGUITA IN LOCALE
					// ----------------------------------------------------------------
					else {

						// Remote executed but the local row not yet executed. The local row takes
						// the executed remote data: children are deleted and rebuilt, executed
						// becomes 1 and syncPostExec 1, with the same steps as the previous
						// branch.
						Log.d(TAG, "Aggiorno la session remota (eseguita): " + sessionRest.getRemoteId());
						
						// Elimino subsession, lap e samples
						tdtProviderUtils.deleteSubsessionsBySessionId(localSessionId);
						tdtProviderUtils.deleteCircuitLapsBySessionId(localSessionId);
						// All three child kinds are cleared, because this branch re-inserts
						// subsessions, laps and samples from the response.
						tdtProviderUtils.deleteSessionSamplesBySessionId(localSessionId);
						
						// SESSION (aggiorno i dati altrimenti non ci sarà coerenza)
						localSession.setRid(sessionRest.getRemoteId());
						localSession.setSyncTime(response.getTimestamp());
						localSession.setStartReal(sessionRest.getStartReal());
						localSession.setStartScheduled(sessionRest.getStartScheduled());
						localSession.setStopReal(sessionRest.getStopReal());
						// The local executed flag changes from 0 to 1 here, taking the executed
						// state from the remote side.
						localSession.setExecuted(1);
						localSession.setWeightBefore(sessionRest.getWeightBefore());
						localSession.setWeightAfter(sessionRest.getWeightAfter());
						localSession.setEffortEstimation(sessionRest.getEffortEstimation());
						localSession.setEffortReal(sessionRest.getEffortReal());
						localSession.setTrainingLoad(sessionRest.getTrainingLoad());
						localSession.setTrainingId(sessionRest.getTrainingId());
						localSession.setTrainingCloneTime(sessionRest.getTrainingCloneTime());
						localSession.setTrainingRelativeDist(sessionRest.getTrainingRelativeDist());
						localSession.setSessionName(sessionRest.getSessionName());
						localSession.setSessionType(sessionType);
						localSession.setSessionTarget(sessionRest.getSessionTarget());
						localSession.setSessionModelId(tdtProviderUtils.getSessionModelIdByRid(sessionRest.getSessionModelId()));
						localSession.setAutomatic(sessionRest.getAutomatic());
						localSession.setEquipmentId(tdtProviderUtils.getEquipmentIdByRid(sessionRest.getEquipmentId()));
						localSession.setTimeMoving(sessionRest.getTimeMoving());
						localSession.setTimeTot(sessionRest.getTimeTot());
						localSession.setDistanceTot(sessionRest.getDistanceTot());
						localSession.setLatitudeMin(sessionRest.getLatitudeMin());
						localSession.setLatitudeMax(sessionRest.getLatitudeMax());
						localSession.setLongitudeMin(sessionRest.getLongitudeMin());
						localSession.setLongitudeMax(sessionRest.getLongitudeMax());
						localSession.setSpeedAvg(sessionRest.getSpeedAvg());
						localSession.setSpeedMax(sessionRest.getSpeedMax());
						localSession.setCadenceAvg(sessionRest.getCadenceAvg());
						localSession.setTemperatureAvg(sessionRest.getTemperatureAvg());
						localSession.setWindPowerAvg(sessionRest.getWindPowerAvg());
						localSession.setWindDirectionAvg(sessionRest.getWindDirectionAvg());
						localSession.setCaloriesTot(sessionRest.getCaloriesTot());
						localSession.setHeartrateMin(sessionRest.getHeartrateMin());
						localSession.setHeartrateMax(sessionRest.getHeartrateMax());
						localSession.setHeartrateAvg(sessionRest.getHeartrateAvg());
						localSession.setPowerMin(sessionRest.getPowerMin());
						localSession.setPowerMax(sessionRest.getPowerMax());
						localSession.setPowerAvg(sessionRest.getPowerAvg());
						localSession.setEnergyTot(sessionRest.getEnergyTot());
						localSession.setElevationMin(sessionRest.getElevationMin());
						localSession.setElevationMax(sessionRest.getElevationMax());
						localSession.setElevationTot(sessionRest.getElevationTot());
						localSession.setSlopeMin(sessionRest.getSlopeMin());
						localSession.setSlopeMax(sessionRest.getSlopeMax());
						localSession.setSamplesCount(sessionRest.getSamplesCount());
						localSession.setPathId(pathId);
						localSession.setGhostId(ghostId);
						localSession.setGhostResult(sessionRest.getGhostResult());
						localSession.setGroundType(sessionRest.getGroundType());
						localSession.setWeatherType(sessionRest.getWeatherType());
						localSession.setToBeDeleted(0);
						localSession.setSyncPostExec(1);
						localSession.setPrivacy(sessionRest.getPrivacy());
						localSession.setImported(sessionRest.getImported());
						
						// SUBSESSION & LAP & SAMPLE
						long firstSubsessionId = -1, lastFirstSubsessionId = -1;
						// Subsessions are rebuilt from the response under localSessionId, with
						// first and last id tracking as before.
						for(SessionRest.SubsessionRest subsessionRest : sessionRest.getSubsessionRests()){

							// Subsession
							Subsession subsession = new Subsession();
							subsession.setRid(subsessionRest.getRemoteId());
							subsession.setUserId(0L);
							subsession.setSessionId(localSessionId);
							subsession.setSubsessionModelId(tdtProviderUtils.getSubsessionModelIdByRid(
									subsessionRest.getSubsessionModelId()));
							subsession.setName(subsessionRest.getName());
							subsession.setDescription(subsessionRest.getDescription());
							subsession.setSubsessionType(subsessionRest.getSubsessionType());
							subsession.setSubsessionValueMin(subsessionRest.getSubsessionValueMin());
							subsession.setSubsessionValueMax(subsessionRest.getSubsessionValueMax());
							subsession.setSubsessionValueBisMin(subsessionRest.getSubsessionValueBisMin());
							subsession.setSubsessionValueBisMax(subsessionRest.getSubsessionValueBisMax());
							subsession.setDurationExpected(subsessionRest.getDurationExpected());
							subsession.setDurationReal(subsessionRest.getDurationReal());
							subsession.setPosition(subsessionRest.getPosition());
							Uri uri = tdtProviderUtils.insertSubsession(subsession);

							// IDs
							long subsessionId = Long.valueOf(uri.getLastPathSegment());

							if(firstSubsessionId == -1)
								firstSubsessionId = subsessionId;

							lastFirstSubsessionId = subsessionId;

						}
						
						// LAPS
						for(SessionRest.LapRest lapR : sessionRest.getLapRests()){
							CircuitLap lap = new CircuitLap();
							lap.setLapCounter(lapR.getLapCounter());
							lap.setLapTime(lapR.getLapTime());
							lap.setSessionId(localSessionId);
							tdtProviderUtils.insertCircuitLap(lap);
						}
						
						// SAMPLES
						long firstSessionSampleId = -1, lastFirstSessionSampleId = -1;
						// Samples from the executed remote session are stored under the row that
						// was not executed locally until now.
						for (SessionRest.SessionSampleRest sessionSampleR : sessionRest.getSessionSampleRests()){

							// SESSION SAMPLE
							TDTrainerLocation location = new TDTrainerLocation("");
							location.setTimeRelative(sessionSampleR.getTimestampRelative());
							location.setAltitude(sessionSampleR.getAltitude());
							location.setCalories(sessionSampleR.getCalories());
							location.setHeartrate(sessionSampleR.getHeartrate());
							location.setLatitude(sessionSampleR.getLatitude());
							location.setLongitude(sessionSampleR.getLongitude());
							location.setSlope(sessionSampleR.getSlope());
							location.setSpeed(sessionSampleR.getSpeed());
							location.setCadence(sessionSampleR.getCadence());
							location.setTemperature(sessionSampleR.getTemperature());
							location.setTime(sessionSampleR.getTimestamp());
							location.setSessionId(localSessionId);
							location.setAccuracy(sessionSampleR.getAccuracy());
							location.setBearing(sessionSampleR.getBearing());
							location.setEnergyTot(sessionSampleR.getEnergyTot());
							location.setPower(sessionSampleR.getPower());
							location.setWindPower(sessionSampleR.getWindPower());
							location.setWindDirection(sessionSampleR.getWindDirection());
							location.setLap(sessionSampleR.getLap());
							location.setSubsessionId(-1L);
							location.setDistance(sessionSampleR.getDistance());
							location.setSensorDataSet(null);
							Uri uri = tdtProviderUtils.insertSessionSample(location, localSessionId);

							// IDs
							long sessionSampleId = Long.valueOf(uri.getLastPathSegment());

							if(firstSessionSampleId == -1)
								firstSessionSampleId = sessionSampleId;

							lastFirstSessionSampleId = sessionSampleId;
						}

						// ID First and Last subsession/session_sample
						localSession.setFirstIdSam(firstSessionSampleId);
						localSession.setLastIdSam(lastFirstSessionSampleId);
						localSession.setFirstIdSub(firstSubsessionId);
						localSession.setLastIdSub(lastFirstSubsessionId);
						// As in the other executed branches, this update comes after all child
						// inserts so the bounds are known.
						tdtProviderUtils.updateSession(localSession);
						
						// Se la sessione scaricata è una serie, posso effettuare i match
						// tra i lati del path e i subsession_n
						if(sessionType == 10 || sessionType == 11){
							// Series matching for types 10 and 11, identical to the two executed
							// branches above.
							List<Subsession> subsessions = new ArrayList<Subsession>();
							for(SessionRest.SubsessionRest subsessionRest : sessionRest.getSubsessionRests()){
								
								// Calculating first and last id
								long firstId = -1, lastId = -1;
								if(subsessionRest.getTimeStart() != 0){
									firstId = tdtProviderUtils.getSessionSampleIdByTimestamp(
											subsessionRest.getTimeStart());
								}
								if(subsessionRest.getTimeEnd() != 0){
									lastId = tdtProviderUtils.getSessionSampleIdByTimestamp(
											subsessionRest.getTimeEnd());
								}
								
								// COMMIT FIRST AND LAST ID
								long subsessionId = tdtProviderUtils.getSubsessionIdByRid(subsessionRest.getRemoteId());
								Subsession subsession = tdtProviderUtils.getSubsession(subsessionId);
								subsession.setFirstId(firstId);
								subsession.setLastId(lastId);
								tdtProviderUtils.updateSubsession(subsession);
								subsessions.add(subsession);
								
							}
							
							// Calcolo il subsessionId di ogni sessionSample
							for(Location sample : tdtProviderUtils.getSessionSamplesBySessionId(localSessionId, false, 0)){
								
								// Sample Id
								long sampleId = ((TDTrainerLocation)sample).getId();
								
								// Check
								for(Subsession subsession : subsessions){
									// Inclusive range test with first-match break; a sample
									// outside every range keeps subsession id -1.
									if((sampleId >= subsession.getFirstId()) && (sampleId <= subsession.getLastId())){
										((TDTrainerLocation)sample).setSubsessionId(subsession.getId());
										tdtProviderUtils.updateSessionSample(sample, localSessionId);
										break;
									}
								}
								
							}
							
						}

					}

				} 

			}
			// ----------------------------------------------------------------
			// SI RIFERISCE AD UNA SESSIONE MAI ESEGUITA
			// ----------------------------------------------------------------
			else
			{

				// Controllo se la session è già stata inserita nella local-storage
				long localSessionId = tdtProviderUtils.getSessionIdByRid(sessionRest.getRemoteId());

				// ----------------------------------------------------------------
				// NON C'E', DEVO INSERIRLA
				// ----------------------------------------------------------------
				if(localSessionId == -1){

					// Remote session not executed and not stored locally. The session is inserted
					// with executed 0 and syncPostExec 0, plus its subsessions only. This branch
					// reads no laps or samples from the response, so both sample bounds are
					// written as -1.
					Log.d(TAG, "Inserisco la session remota (non eseguita): " + sessionRest.getRemoteId());
					
					// SESSION
					Session newSession = new Session();
					newSession.setRid(sessionRest.getRemoteId());
					newSession.setSyncTime(response.getTimestamp());
					newSession.setStartReal(sessionRest.getStartReal());
					newSession.setStartScheduled(sessionRest.getStartScheduled());
					newSession.setStopReal(sessionRest.getStopReal());
					// Executed is 0 because the remote reports the session as not executed.
					newSession.setExecuted(0);
					newSession.setWeightBefore(sessionRest.getWeightBefore());
					newSession.setWeightAfter(sessionRest.getWeightAfter());
					newSession.setEffortEstimation(sessionRest.getEffortEstimation());
					newSession.setEffortReal(sessionRest.getEffortReal());
					newSession.setTrainingLoad(sessionRest.getTrainingLoad());
					newSession.setTrainingId(sessionRest.getTrainingId());
					newSession.setTrainingCloneTime(sessionRest.getTrainingCloneTime());
					newSession.setTrainingRelativeDist(sessionRest.getTrainingRelativeDist());
					newSession.setSessionName(sessionRest.getSessionName());
					newSession.setSessionType(sessionType);
					newSession.setSessionTarget(sessionRest.getSessionTarget());
					newSession.setSessionModelId(tdtProviderUtils.getSessionModelIdByRid(sessionRest.getSessionModelId()));
					newSession.setAutomatic(sessionRest.getAutomatic());
					newSession.setEquipmentId(tdtProviderUtils.getEquipmentIdByRid(sessionRest.getEquipmentId()));
					newSession.setTimeMoving(sessionRest.getTimeMoving());
					newSession.setTimeTot(sessionRest.getTimeTot());
					newSession.setDistanceTot(sessionRest.getDistanceTot());
					newSession.setLatitudeMin(sessionRest.getLatitudeMin());
					newSession.setLatitudeMax(sessionRest.getLatitudeMax());
					newSession.setLongitudeMin(sessionRest.getLongitudeMin());
					newSession.setLongitudeMax(sessionRest.getLongitudeMax());
					newSession.setSpeedAvg(sessionRest.getSpeedAvg());
					newSession.setSpeedMax(sessionRest.getSpeedMax());
					newSession.setCadenceAvg(sessionRest.getCadenceAvg());
					newSession.setCaloriesTot(sessionRest.getCaloriesTot());
					newSession.setHeartrateMin(sessionRest.getHeartrateMin());
					newSession.setHeartrateMax(sessionRest.getHeartrateMax());
					newSession.setHeartrateAvg(sessionRest.getHeartrateAvg());
					newSession.setPowerMin(sessionRest.getPowerMin());
					newSession.setPowerMax(sessionRest.getPowerMax());
					newSession.setPowerAvg(sessionRest.getPowerAvg());
					newSession.setEnergyTot(sessionRest.getEnergyTot());
					newSession.setElevationMin(sessionRest.getElevationMin());
					newSession.setElevationMax(sessionRest.getElevationMax());
					newSession.setElevationTot(sessionRest.getElevationTot());
					newSession.setSlopeMin(sessionRest.getSlopeMin());
					newSession.setSlopeMax(sessionRest.getSlopeMax());
					newSession.setTemperatureAvg(sessionRest.getTemperatureAvg());
					newSession.setWindPowerAvg(sessionRest.getWindPowerAvg());
					newSession.setWindDirectionAvg(sessionRest.getWindDirectionAvg());
					newSession.setSamplesCount(sessionRest.getSamplesCount());
					newSession.setPathId(pathId);
					newSession.setGhostId(ghostId);
					newSession.setGhostResult(sessionRest.getGhostResult());
					newSession.setGroundType(sessionRest.getGroundType());
					newSession.setWeatherType(sessionRest.getWeatherType());
					newSession.setToBeDeleted(0);
					newSession.setSyncPostExec(0);
					newSession.setPrivacy(sessionRest.getPrivacy());
					newSession.setImported(sessionRest.getImported());
					// As in the executed insert branch, the last URI segment gives the local id
					// used by the subsessions.
					Uri uri = tdtProviderUtils.insertSession(newSession);

					// IDs
					long sessionIdNew = Long.valueOf(uri.getLastPathSegment());

					// SUBSESSION
					long firstSubsessionId = -1, lastFirstSubsessionId = -1;
					// Subsessions are inserted with firstId and lastId -1, since no samples exist
					// to point at. No series matching runs for sessions that were not executed.
					for(SessionRest.SubsessionRest subsessionRest : sessionRest.getSubsessionRests()){

						// Subsession
						Subsession subsession = new Subsession();
						subsession.setRid(subsessionRest.getRemoteId());
						subsession.setUserId(0L);
						subsession.setSessionId(sessionIdNew);
						subsession.setSubsessionModelId(tdtProviderUtils.getSubsessionModelIdByRid(subsessionRest.getSubsessionModelId()));
						subsession.setName(subsessionRest.getName());
						subsession.setDescription(subsessionRest.getDescription());
						subsession.setSubsessionType(subsessionRest.getSubsessionType());
						subsession.setSubsessionValueMin(subsessionRest.getSubsessionValueMin());
						subsession.setSubsessionValueMax(subsessionRest.getSubsessionValueMax());
						subsession.setSubsessionValueBisMin(subsessionRest.getSubsessionValueBisMin());
						subsession.setSubsessionValueBisMax(subsessionRest.getSubsessionValueBisMax());
						subsession.setDurationExpected(subsessionRest.getDurationExpected());
						subsession.setDurationReal(subsessionRest.getDurationReal());
						subsession.setPosition(subsessionRest.getPosition());
						subsession.setFirstId(-1L);
						subsession.setLastId(-1L);
						uri = tdtProviderUtils.insertSubsession(subsession);

						// IDs
						long subsessionId = Long.valueOf(uri.getLastPathSegment());
						// Same first and last tracking as in the other branches, with the first
						// insert replacing the -1 sentinel.
						if(firstSubsessionId == -1) firstSubsessionId = subsessionId;
						lastFirstSubsessionId = subsessionId;

					}
					
					// ID First and Last subsession/session_sample
					newSession.setId(sessionIdNew);
					// Sample bounds are -1 because this branch inserts no samples. The subsession
					// bounds come from the loop above.
					newSession.setFirstIdSam(-1L);
					newSession.setLastIdSam(-1L);
					newSession.setFirstIdSub(firstSubsessionId);
					newSession.setLastIdSub(lastFirstSubsessionId);
					// setId just above supplies the row id for this update, as in the executed
					// insert branch.
					tdtProviderUtils.updateSession(newSession);

				} 

				// ----------------------------------------------------------------
				// C'E'
				// ----------------------------------------------------------------
				else {

					// Recupero l'entry
					Session localSession = tdtProviderUtils.getSession(localSessionId);

					// ----------------------------------------------------------------
					// è GIA' STATA ESEGUITA IN LOCALE
					// ----------------------------------------------------------------
					if(localSession.getExecuted() == 1){

						// Local row already executed while the remote one is not. The local data
						// is kept, nothing is written, and the method still returns true.
						Log.d(TAG, "Ignoro la session remota (eseguita in locale): "
								+ sessionRest.getRemoteId());

					} 

					// ----------------------------------------------------------------
					// NON E' ANCORA ESEGUITA IN LOCALE
					// ----------------------------------------------------------------
					else {

						// Neither side executed, so the local plan is refreshed from the remote
						// one. Subsessions and samples are deleted, the session fields are
						// overwritten and the subsessions re-inserted. Laps are neither deleted
						// nor inserted in this branch.
						Log.d(TAG, "Aggiorno la session remota (non eseguita): "
								+ sessionRest.getRemoteId());
						
						// Elimino subsession e samples
						tdtProviderUtils.deleteSubsessionsBySessionId(localSessionId);
						// Samples are cleared, and the sample bounds are set to -1 further down to
						// match.
						tdtProviderUtils.deleteSessionSamplesBySessionId(localSessionId);
						
						// SESSION (aggiorno i dati altrimenti non ci sarà coerenza)
						localSession.setRid(sessionRest.getRemoteId());
						localSession.setSyncTime(response.getTimestamp());
						localSession.setStartReal(sessionRest.getStartReal());
						localSession.setStartScheduled(sessionRest.getStartScheduled());
						localSession.setStopReal(sessionRest.getStopReal());
						// Executed stays 0 and syncPostExec is set to 0 below, matching the
						// non-executed insert branch.
						localSession.setExecuted(0);
						localSession.setWeightBefore(sessionRest.getWeightBefore());
						localSession.setWeightAfter(sessionRest.getWeightAfter());
						localSession.setEffortEstimation(sessionRest.getEffortEstimation());
						localSession.setEffortReal(sessionRest.getEffortReal());
						localSession.setTrainingLoad(sessionRest.getTrainingLoad());
						localSession.setTrainingId(sessionRest.getTrainingId());
						localSession.setTrainingCloneTime(sessionRest.getTrainingCloneTime());
						localSession.setTrainingRelativeDist(sessionRest.getTrainingRelativeDist());
						localSession.setSessionName(sessionRest.getSessionName());
						localSession.setSessionType(sessionType);
						localSession.setSessionTarget(sessionRest.getSessionTarget());
						localSession.setSessionModelId(tdtProviderUtils.getSessionModelIdByRid(sessionRest.getSessionModelId()));
						localSession.setAutomatic(sessionRest.getAutomatic());
						localSession.setEquipmentId(tdtProviderUtils.getEquipmentIdByRid(sessionRest.getEquipmentId()));
						localSession.setTimeMoving(sessionRest.getTimeMoving());
						localSession.setTimeTot(sessionRest.getTimeTot());
						localSession.setDistanceTot(sessionRest.getDistanceTot());
						localSession.setLatitudeMin(sessionRest.getLatitudeMin());
						localSession.setLatitudeMax(sessionRest.getLatitudeMax());
						localSession.setLongitudeMin(sessionRest.getLongitudeMin());
						localSession.setLongitudeMax(sessionRest.getLongitudeMax());
						localSession.setSpeedAvg(sessionRest.getSpeedAvg());
						localSession.setSpeedMax(sessionRest.getSpeedMax());
						localSession.setCadenceAvg(sessionRest.getCadenceAvg());
						localSession.setCaloriesTot(sessionRest.getCaloriesTot());
						localSession.setHeartrateMin(sessionRest.getHeartrateMin());
						localSession.setHeartrateMax(sessionRest.getHeartrateMax());
						localSession.setHeartrateAvg(sessionRest.getHeartrateAvg());
						localSession.setPowerMin(sessionRest.getPowerMin());
						localSession.setPowerMax(sessionRest.getPowerMax());
						localSession.setPowerAvg(sessionRest.getPowerAvg());
						localSession.setEnergyTot(sessionRest.getEnergyTot());
						localSession.setElevationMin(sessionRest.getElevationMin());
						localSession.setElevationMax(sessionRest.getElevationMax());
						localSession.setElevationTot(sessionRest.getElevationTot());
						localSession.setSlopeMin(sessionRest.getSlopeMin());
						localSession.setSlopeMax(sessionRest.getSlopeMax());
						localSession.setTemperatureAvg(sessionRest.getTemperatureAvg());
						localSession.setWindPowerAvg(sessionRest.getWindPowerAvg());
						localSession.setWindDirectionAvg(sessionRest.getWindDirectionAvg());
						localSession.setSamplesCount(sessionRest.getSamplesCount());
						localSession.setPathId(pathId);
						localSession.setGhostId(ghostId);
						localSession.setGhostResult(sessionRest.getGhostResult());
						localSession.setGroundType(sessionRest.getGroundType());
						localSession.setWeatherType(sessionRest.getWeatherType());
						localSession.setToBeDeleted(0);
						localSession.setSyncPostExec(0);
						localSession.setPrivacy(sessionRest.getPrivacy());
						localSession.setImported(sessionRest.getImported());
						
						// SUBSESSION
						long firstSubsessionId = -1, lastFirstSubsessionId = -1;
						// Subsessions are rebuilt with -1 bounds, as in the non-executed insert
						// branch, under the existing localSessionId.
						for (SessionRest.SubsessionRest subsessionRest : sessionRest.getSubsessionRests()){

							// Subsession
							Subsession subsession = new Subsession();
							subsession.setRid(subsessionRest.getRemoteId());
							subsession.setUserId(0L);
							subsession.setSessionId(localSessionId);
							subsession.setSubsessionModelId(tdtProviderUtils.getSubsessionModelIdByRid(subsessionRest.getSubsessionModelId()));
							subsession.setName(subsessionRest.getName());
							subsession.setDescription(subsessionRest.getDescription());
							subsession.setSubsessionType(subsessionRest.getSubsessionType());
							subsession.setSubsessionValueMin(subsessionRest.getSubsessionValueMin());
							subsession.setSubsessionValueMax(subsessionRest.getSubsessionValueMax());
							subsession.setSubsessionValueBisMin(subsessionRest.getSubsessionValueBisMin());
							subsession.setSubsessionValueBisMax(subsessionRest.getSubsessionValueBisMax());
							subsession.setDurationExpected(subsessionRest.getDurationExpected());
							subsession.setDurationReal(subsessionRest.getDurationReal());
							subsession.setPosition(subsessionRest.getPosition());
							subsession.setFirstId(-1L);
							subsession.setLastId(-1L);
							Uri uri = tdtProviderUtils.insertSubsession(subsession);

							// IDs
							long subsessionId = Long.valueOf(uri.getLastPathSegment());
							// Same first and last subsession tracking; both stay -1 if the
							// response lists no subsessions.
							if(firstSubsessionId == -1) firstSubsessionId = subsessionId;
							lastFirstSubsessionId = subsessionId;

						}
						
						// ID First and Last subsession/session_sample
						localSession.setFirstIdSam(-1L);
						// Sample bounds are reset to -1, since the samples were deleted above and
						// none are re-inserted.
						localSession.setLastIdSam(-1L);
						localSession.setFirstIdSub(firstSubsessionId);
						localSession.setLastIdSub(lastFirstSubsessionId);
						// Writes the loaded object back with the new field values and subsession
						// bounds.
						tdtProviderUtils.updateSession(localSession);

					}

				}

			}
			
			// Returned for every branch that completes, including the branch that only logs and
			// writes nothing.
			return true;

		}catch (Exception e){
			// Any exception clears the fast-synchronizing key here as well, so it reads -1 after a
			// failure even when this method is called directly rather than from execute. This
			// catch block does not remove rows already written before the exception.
			PrefUtils.setLong(context, R.string.flag_app_is_synchronizing_fast_key, -1L);
			e.printStackTrace();
			return false;
		} finally {
			// Releases the client resource on every exit from the try block, including the early
			// false returns and the exception path.
			client.release();
		}

	}
	
}
