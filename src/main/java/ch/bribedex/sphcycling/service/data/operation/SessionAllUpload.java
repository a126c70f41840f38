/*
 * Gathers the locally stored sessions, turns each into a REST model and posts them as one batch,
 * with HTTP basic credentials, to the upload-all endpoint. It then writes the remote ids the
 * server assigns back into the local sessions and subsessions. execute drives the flow: after a
 * sync check it loads the sessions and calls uploadAllSession, which fills the instance fields
 * idsReturned, timestampReturned and orphanSessionIDs. Only after that call does execute read
 * those fields to update the local store, so the order of the two steps matters. After a
 * successful batch it queues two follow-up orphan upload requests and signals completion, and each
 * path reports its outcome through a boolean in the returned bundle.
 */
package ch.bribedex.sphcycling.service.data.operation;

import android.content.Context;
import android.location.Location;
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
import ch.bribedex.sphcycling.io.rest.model.IdsLocalRemoteExtendedRest;
import ch.bribedex.sphcycling.io.rest.model.IdsLocalRemoteRest;
import ch.bribedex.sphcycling.io.rest.model.SessionListRest;
import ch.bribedex.sphcycling.io.rest.model.SessionRest;
import ch.bribedex.sphcycling.io.rest.model.UploadAllExtendedResponse;
import ch.bribedex.sphcycling.service.data.RequestFactory;
import ch.bribedex.sphcycling.service.data.SyncManager;
import ch.bribedex.sphcycling.util.PrefUtils;
import ch.bribedex.sphcycling.util.SyncUtils;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.exception.DataException;
import com.foxykeep.datadroid.requestmanager.Request;
import com.foxykeep.datadroid.service.RequestService;

import java.util.ArrayList;
import java.util.List;

import org.restlet.data.ChallengeResponse;
import org.restlet.data.ChallengeScheme;
import org.restlet.data.Status;
import org.restlet.resource.ClientResource;

public class SessionAllUpload implements RequestService.Operation {
	
	public static final String TAG = "SPH." + SessionAllUpload.class.getSimpleName();

	/**
	 * Result bundle, rebuilt on each execute call. Its upload flag starts false and is set to true
	 * only after the id write-back and both follow-up requests have been issued.
	 */
	private Bundle bundle;
	
	/**
	 * A failed sync check, an empty session list and a failed upload all leave the result flag
	 * false. The last two also signal completion with code 3, while a failed sync check signals
	 * nothing from this method.
	 */
	@Override
	public Bundle execute(Context context, Request request)
			throws ConnectionException, DataException {
		
		bundle = new Bundle();
		bundle.putBoolean("ch.bribedex.sphcycling.extra.sessionUploadResult", false);

		// When the check fails, nothing is loaded or sent, and the bundle goes back with its flag
		// still false.
		if (!SyncUtils.isSyncActiveAndValid(context, true)){
			
			Log.e(TAG, "Synchronization procedure aborted!");			
			
		} else {
			
			// Stored in a field rather than a local variable because uploadAllSession reads it
			// too, so execute must set it before that call.
			tdtProviderUtils = TDTrainerProviderUtils.Factory.get(context);
			
			Log.d(TAG, "Uploading all pending sessions...");

			// The size of this list decides whether the network call happens at all; an empty list
			// goes straight to the failure signal below.
			List<Session> sessions = tdtProviderUtils.getAllSessions(2);

			if (sessions.size() > 0) {

				// A true result also means idsReturned and timestampReturned now hold the values
				// from the server response that execute reads next.
				if (uploadAllSession(context, sessions)) {
					
					// Each returned entry pairs a local session id with its new remote id and the
					// subsession id pairs. Entries whose success text is not "true" are skipped,
					// so those local rows keep their old remote id and sync time.
					for (IdsLocalRemoteExtendedRest idReturned : idsReturned) {
						
						// The success flag arrives as text and is trimmed, then compared exactly:
						// " true " counts as success, while "TRUE" or "1" do not.
						if (idReturned.getSuccess().trim().equals("true")) {
							
							// Orphans were recorded while the payload was built. They receive the
							// remote id but a sync time of -1 instead of the server timestamp,
							// unlike the other branch.
							if (orphanSessionIDs.contains(idReturned.getLocalId())) {
								
								Log.d(TAG, "Managing orphaned session: " + idReturned.getLocalId());
								
								Session session = tdtProviderUtils.getSession(idReturned.getLocalId());
								
								session.setRid(idReturned.getRemoteId());
								session.setSyncTime(-1L);
								// Raising the post-exec counter, for example from 0 to 1, means a
								// later pass through uploadAllSession takes the summary-only
								// branch for this session and no longer sends its samples, laps or
								// subsession timestamps.
								if (session.getExecuted() == 1)
									session.setSyncPostExec(session.getSyncPostExec() + 1);
								tdtProviderUtils.updateSession(session);

								// Each subsession pair is looked up by its local id and given the
								// remote id returned for it. This happens the same way in both
								// branches.
								List<IdsLocalRemoteRest> idsSubReturned = idReturned.getSubsessionIds();
								for (IdsLocalRemoteRest idSubReturned : idsSubReturned) {
									Subsession subsession = tdtProviderUtils.getSubsession(idSubReturned.getLocalId());
									subsession.setRid(idSubReturned.getRemoteId());
									tdtProviderUtils.updateSubsession(subsession);
									
								}								
								
							} else {
								
								Session session = tdtProviderUtils.getSession(idReturned.getLocalId());
								session.setRid(idReturned.getRemoteId());
								// Regular sessions are stamped with the single timestamp from the
								// server response; every successful entry in this batch gets the
								// same value.
								session.setSyncTime(timestampReturned);
								tdtProviderUtils.updateSession(session);

								List<IdsLocalRemoteRest> idsSubReturned = idReturned.getSubsessionIds();
								for (IdsLocalRemoteRest idSubReturned : idsSubReturned) {
									Subsession subsession = tdtProviderUtils.getSubsession(idSubReturned.getLocalId());
									subsession.setRid(idSubReturned.getRemoteId());
									tdtProviderUtils.updateSubsession(subsession);
								}								
								
							}
							
						}
					}					
					
					/**
					 * 08) Checking for orphaned local Sessions to upload...
					 */
					Log.i(TAG, "---> 8) Checking for orphaned local Sessions to upload...");
					// Both follow-up requests are issued only after a successful batch, once the
					// remote ids above have been written, so they run against the updated local
					// rows.
					SyncManager syncManager = SyncManager.from(context);
					syncManager.execute(RequestFactory.uploadOrphansSession(), null);

					/**
					 * 17) Checking for orphaned local Paths to upload...
					 */
					Log.i(TAG, "---> 17) Checking for orphaned local Paths to upload...");
					syncManager.execute(RequestFactory.uploadOrphansPath(), null);

					
					// Completion is reported under this class's simple name: code 1 here, and code
					// 3 in both failure branches below.
					SyncUtils.signalSyncUplOperationCompleted(context, SessionAllUpload.class.getSimpleName(), 1);
					
					bundle.putBoolean("ch.bribedex.sphcycling.extra.sessionUploadResult", true);
					
				} else {

					SyncUtils.signalSyncUplOperationCompleted(context, SessionAllUpload.class.getSimpleName(), 3);
					
				}

			} else {

				Log.e(TAG, "Nessuna session da sincronizzare.");
				
				SyncUtils.signalSyncUplOperationCompleted(context, SessionAllUpload.class.getSimpleName(), 3);
				

			}			
			
		}
		
		return bundle;
	}	
	
	
	/**
	 * Provider helper assigned in execute and used throughout uploadAllSession to resolve local
	 * ids into remote ids and to load subsessions, laps and samples.
	 */
	private TDTrainerProviderUtils tdtProviderUtils;
	/**
	 * Set only when the server reports success. On any other outcome it keeps whatever value it
	 * held before.
	 */
	private List<IdsLocalRemoteExtendedRest> idsReturned;
	/**
	 * Server timestamp from the last successful response, copied into the sync time of every
	 * non-orphan session that was accepted.
	 */
	private long timestampReturned;
	/**
	 * Local ids of sessions found to be orphans while the payload is built. The list is created
	 * once per instance and only ever appended to in uploadAllSession.
	 */
	private List<Long> orphanSessionIDs = new ArrayList<Long>();
	
	/**
	 * Invia al server tutte le sessioni passate.
	 * 
	 * Le sessioni ghost la cui sessione 'padre' non dispone ancora di un remoteId
	 * vengono registrate come orfane e gestite a parte dopo l'upload.
	 */
	public boolean uploadAllSession(Context context, List<Session> sessions) {

		List<SessionRest> sessionRests = new ArrayList<SessionRest>();

		for (Session session : sessions) {
			
			// Only the outgoing type field is rewritten. The later checks for subsessions and laps
			// read the raw getSessionType value, so sessions of type 10 and 11 still export their
			// subsessions.
			int sessionTypeEncoded = session.getSessionType();
			if ((sessionTypeEncoded == 10) || (sessionTypeEncoded == 11))
				sessionTypeEncoded = 0; // I tipi 10 e 11 vengono inviati come 0
			
			// Translates the ghost session's local id into its remote id. This value is sent as
			// ghostId in all three shapes, even when it is 0.
			long ghostSessionRid = (long) tdtProviderUtils.getSessionRid(session.getGhostId());
			
			// An encoded type of 6 with a ghost remote id of 0 marks the session as an orphan. The
			// session is still added to the batch; it is only recorded so that execute handles its
			// returned ids differently.
			if ((sessionTypeEncoded == 6) && (ghostSessionRid == 0)){
				Log.d(TAG, "Found orphaned session: " + session.getId() + " from ghost session: " + session.getGhostId());
				orphanSessionIDs.add(session.getId());
			}
				
				
			if (session.getExecuted() == 1) {

				if (session.getSyncPostExec() == 0) {

					SessionRest newSessionRest = new SessionRest();

					// The server's reply is matched back to local rows by the local id sent here.
					// The remote id is passed through unchanged, whatever its current value.
					newSessionRest.setRemoteId(session.getRid());
					newSessionRest.setLocalId(session.getId());

					newSessionRest.setTrainingId(session.getTrainingId());
					newSessionRest.setTrainingCloneTime(session.getTrainingCloneTime());
					newSessionRest.setTrainingRelativeDist(session.getTrainingRelativeDist());

					// Local foreign keys for the session model, path and, further down, equipment
					// are translated into remote ids before sending, so the server receives its
					// own ids rather than device row ids.
					newSessionRest.setSessionModelId(tdtProviderUtils.getSessionModelRID(session.getSessionModelId()));
					newSessionRest.setPathId(tdtProviderUtils.getPathRid(session.getPathId()));

					newSessionRest.setGhostId(ghostSessionRid);
					newSessionRest.setGhostResult(session.getGhostResult());

					newSessionRest.setSessionName(session.getSessionName());
					newSessionRest.setSessionType(sessionTypeEncoded);
					newSessionRest.setSessionTarget(session.getSessionTarget());
					newSessionRest.setAutomatic(session.getAutomatic());

					newSessionRest.setStartScheduled(session.getStartScheduled());
					newSessionRest.setStartReal(session.getStartReal());
					newSessionRest.setStopReal(session.getStopReal());

					newSessionRest.setExecuted(1); // Forzato a 1
					newSessionRest.setWeightBefore(session.getWeightBefore());
					newSessionRest.setWeightAfter(session.getWeightAfter());

					newSessionRest.setSamplesCount(session.getSamplesCount());

					newSessionRest.setCaloriesTot(session.getCaloriesTot());
					newSessionRest.setDistanceTot(session.getDistanceTot());
					newSessionRest.setElevationMin(session.getElevationMin());
					newSessionRest.setElevationMax(session.getElevationMax());
					newSessionRest.setElevationTot(session.getElevationTot());
					newSessionRest.setEnergyTot(session.getEnergyTot());
					newSessionRest.setHeartrateMin(session.getHeartrateMin());
					newSessionRest.setHeartrateMax(session.getHeartrateMax());
					newSessionRest.setHeartrateAvg(session.getHeartrateAvg());
					newSessionRest.setTimeTot(session.getTimeTot());
					newSessionRest.setTimeMoving(session.getTimeMoving());
					newSessionRest.setSpeedAvg(session.getSpeedAvg());
					newSessionRest.setSpeedMax(session.getSpeedMax());
					newSessionRest.setLatitudeMin(session.getLatitudeMin());
					newSessionRest.setLatitudeMax(session.getLatitudeMax());
					newSessionRest.setLongitudeMin(session.getLongitudeMin());
					newSessionRest.setLongitudeMax(session.getLongitudeMax());
					newSessionRest.setSlopeMin(session.getSlopeMin());
					newSessionRest.setSlopeMax(session.getSlopeMax());
					newSessionRest.setPowerMin(session.getPowerMin());
					newSessionRest.setPowerMax(session.getPowerMax());
					newSessionRest.setPowerAvg(session.getPowerAvg());
					
					newSessionRest.setEquipmentId(tdtProviderUtils.getEquipmentRid(session.getEquipmentId()));

					newSessionRest.setTemperatureAvg(session.getTemperatureAvg());
					newSessionRest.setWindPowerAvg(session.getWindPowerAvg());
					newSessionRest.setWindDirectionAvg(session.getWindDirectionAvg());

					newSessionRest.setGroundType(session.getGroundType());
					newSessionRest.setWeatherType(session.getWeatherType());
					
					newSessionRest.setEffortEstimation(session.getEffortEstimation());
					newSessionRest.setEffortReal(session.getEffortReal());
					newSessionRest.setTrainingLoad(session.getTrainingLoad());
					
					newSessionRest.setCadenceAvg(session.getCadenceAvg());
					
					newSessionRest.setPrivacy(session.getPrivacy());
					newSessionRest.setImported(session.getImported());
					
					
					// Only sessions whose raw type is 10 or 11 carry subsessions. Every other
					// session gets an empty list, so the field is never left unset.
					if (((session.getSessionType() == 10) || 
							(session.getSessionType() == 11))) {

						List<Subsession> subsessions = tdtProviderUtils.getSubsessionsBySessionID(session.getId());

						List<SessionRest.SubsessionRest> subsessionRests = new ArrayList<SessionRest.SubsessionRest>();

						for (Subsession subsession : subsessions) {

							// A boundary id of -1 means there is no sample at that end, and the
							// timestamp stays 0. For example, a first id of 42 takes the time of
							// sample 42, while -1 sends 0.
							long firstId = subsession.getFirstId();
							long startTimestamp = 0;
							if (firstId != -1L) {
								startTimestamp = tdtProviderUtils.getSessionSample(firstId).getTime();
							}

							long lastId = subsession.getLastId();
							long endTimestamp = 0;
							if (lastId != -1L) {
								endTimestamp = tdtProviderUtils.getSessionSample(lastId).getTime();
							}

							SessionRest.SubsessionRest newSubsessionRest = new SessionRest.SubsessionRest();
							newSubsessionRest.setRemoteId(subsession.getRid());
							newSubsessionRest.setLocalId(subsession.getId());

							newSubsessionRest.setName(subsession.getName());
							newSubsessionRest.setDescription(subsession.getDescription());

							newSubsessionRest.setSubsessionModelId(tdtProviderUtils.getSubsessionModelRID(subsession.getSubsessionModelId()));

							newSubsessionRest.setSubsessionType(subsession.getSubsessionType());

							newSubsessionRest.setSubsessionValueMin(subsession.getSubsessionValueMin());
							newSubsessionRest.setSubsessionValueMax(subsession.getSubsessionValueMax());
							newSubsessionRest.setSubsessionValueBisMin(subsession.getSubsessionValueBisMin());
							newSubsessionRest.setSubsessionValueBisMax(subsession.getSubsessionValueBisMax());

							newSubsessionRest.setDurationExpected(subsession.getDurationExpected());
							newSubsessionRest.setDurationReal(subsession.getDurationReal());
							newSubsessionRest.setPosition(subsession.getPosition());

							newSubsessionRest.setTimeStart(startTimestamp);
							newSubsessionRest.setTimeEnd(endTimestamp);

							subsessionRests.add(newSubsessionRest);

						}

						newSessionRest.setSubsessionRests(subsessionRests);

					} else {

						// Inutile popolare per i tipi diversi da 10 e 11
						List<SessionRest.SubsessionRest> subsessionRests = new ArrayList<SessionRest.SubsessionRest>();
						newSessionRest.setSubsessionRests(subsessionRests);

					}

					// Laps are loaded only for sessions of type 5. For every other type the lap
					// list is sent empty.
					if ((session.getSessionType() == 5)) {

						List<CircuitLap> circuitLap = tdtProviderUtils.getCircuitLapsBySessionID(session.getId());

						List<SessionRest.LapRest> lapRests = new ArrayList<SessionRest.LapRest>();

						for (CircuitLap ciLap : circuitLap) {

							SessionRest.LapRest lapRest = new SessionRest.LapRest();
							lapRest.setLapCounter(ciLap.getLapCounter());
							lapRest.setLapTime(ciLap.getLapTime());

							lapRests.add(lapRest);

						}

						newSessionRest.setLapRests(lapRests);
						
					} else {
						
						// Inutile popolare per i tipi diversi da 5
						List<SessionRest.LapRest> lapRests = new ArrayList<SessionRest.LapRest>();
						newSessionRest.setLapRests(lapRests);
												
					}

					// Every stored sample of the session is loaded and converted. This full sample
					// list is the payload that the post-exec counter later keeps from being sent a
					// second time.
					List<Location> sessionSamples = tdtProviderUtils.getSessionSamplesBySessionId(session.getId(), false, 0);

					List<SessionRest.SessionSampleRest> sessionSampleRests = new ArrayList<SessionRest.SessionSampleRest>();

					for (Location sessionSample : sessionSamples) {

						// Cast to TDTrainerLocation
						TDTrainerLocation sessionSampleOODC = (TDTrainerLocation) sessionSample;

						SessionRest.SessionSampleRest newSessionSampleRest = new SessionRest.SessionSampleRest();
						newSessionSampleRest.setLocalId(sessionSampleOODC.getId());
						// The relative timestamp is narrowed to int, and altitude is rounded to
						// the nearest integer, for example 412.6 becomes 413.
						newSessionSampleRest.setTimestampRelative((int) sessionSampleOODC.getTimeRelative());
						newSessionSampleRest.setAltitude((int)Math.round(sessionSampleOODC.getAltitude()));
						newSessionSampleRest.setCalories(sessionSampleOODC.getCalories());
						newSessionSampleRest.setHeartrate(sessionSampleOODC.getHeartrate());
						// Latitude and longitude are narrowed from double to float for the wire
						// model, which keeps fewer significant digits than the stored value.
						newSessionSampleRest.setLatitude((float) sessionSampleOODC.getLatitude());
						newSessionSampleRest.setLongitude((float) sessionSampleOODC.getLongitude());
						newSessionSampleRest.setSlope(sessionSampleOODC.getSlope());
						newSessionSampleRest.setSpeed(sessionSampleOODC.getSpeed());
						newSessionSampleRest.setCadence(sessionSampleOODC.getCadence());
						newSessionSampleRest.setTemperature(sessionSampleOODC.getTemperature());
						newSessionSampleRest.setTimestamp(sessionSampleOODC.getTime());
						// Accuracy is a float, and Math.round turns it into an int, for example
						// 4.5 becomes 5.
						newSessionSampleRest.setAccuracy(Math.round(sessionSampleOODC.getAccuracy()));
						newSessionSampleRest.setBearing(sessionSampleOODC.getBearing());
						newSessionSampleRest.setEnergyTot(sessionSampleOODC.getEnergyTot());
						newSessionSampleRest.setPower(sessionSampleOODC.getPower());
						newSessionSampleRest.setWindPower(sessionSampleOODC.getWindPower());
						newSessionSampleRest.setWindDirection(sessionSampleOODC.getWindDirection());
						newSessionSampleRest.setDistance(sessionSampleOODC.getDistance());
						newSessionSampleRest.setLap(sessionSampleOODC.getLap());

						sessionSampleRests.add(newSessionSampleRest);

					}

					newSessionRest.setSessionSampleRests(sessionSampleRests);

					sessionRests.add(newSessionRest);

				} else {

					// Reached when the session was executed but its post-exec counter is already
					// nonzero. Only the summary fields are resent, and the subsession, lap and
					// sample lists are sent empty.
					SessionRest newSessionRest = new SessionRest();

					newSessionRest.setRemoteId(session.getRid());
					newSessionRest.setLocalId(session.getId());

					newSessionRest.setTrainingId(session.getTrainingId());
					newSessionRest.setTrainingCloneTime(session.getTrainingCloneTime());
					newSessionRest.setTrainingRelativeDist(session.getTrainingRelativeDist());

					newSessionRest.setSessionModelId(tdtProviderUtils.getSessionModelRID(session.getSessionModelId()));
					newSessionRest.setPathId(tdtProviderUtils.getPathRid(session.getPathId()));

					newSessionRest.setGhostId(ghostSessionRid);
					newSessionRest.setGhostResult(session.getGhostResult());

					newSessionRest.setSessionName(session.getSessionName());
					newSessionRest.setSessionType(sessionTypeEncoded);
					newSessionRest.setSessionTarget(session.getSessionTarget());
					newSessionRest.setAutomatic(session.getAutomatic());

					newSessionRest.setStartScheduled(session.getStartScheduled());
					newSessionRest.setStartReal(session.getStartReal());
					newSessionRest.setStopReal(session.getStopReal());

					newSessionRest.setExecuted(1); // Forzato a 1
					newSessionRest.setWeightBefore(session.getWeightBefore());
					newSessionRest.setWeightAfter(session.getWeightAfter());

					newSessionRest.setSamplesCount(session.getSamplesCount());

					newSessionRest.setCaloriesTot(session.getCaloriesTot());
					newSessionRest.setDistanceTot(session.getDistanceTot());
					newSessionRest.setElevationMin(session.getElevationMin());
					newSessionRest.setElevationMax(session.getElevationMax());
					newSessionRest.setElevationTot(session.getElevationTot());
					newSessionRest.setEnergyTot(session.getEnergyTot());
					newSessionRest.setHeartrateMin(session.getHeartrateMin());
					newSessionRest.setHeartrateMax(session.getHeartrateMax());
					newSessionRest.setHeartrateAvg(session.getHeartrateAvg());
					newSessionRest.setTimeTot(session.getTimeTot());
					newSessionRest.setTimeMoving(session.getTimeMoving());
					newSessionRest.setSpeedAvg(session.getSpeedAvg());
					newSessionRest.setSpeedMax(session.getSpeedMax());
					newSessionRest.setLatitudeMin(session.getLatitudeMin());
					newSessionRest.setLatitudeMax(session.getLatitudeMax());
					newSessionRest.setLongitudeMin(session.getLongitudeMin());
					newSessionRest.setLongitudeMax(session.getLongitudeMax());
					newSessionRest.setSlopeMin(session.getSlopeMin());
					newSessionRest.setSlopeMax(session.getSlopeMax());
					newSessionRest.setPowerMin(session.getPowerMin());
					newSessionRest.setPowerMax(session.getPowerMax());
					newSessionRest.setPowerAvg(session.getPowerAvg());
					
					newSessionRest.setEquipmentId(tdtProviderUtils.getEquipmentRid(session.getEquipmentId()));

					newSessionRest.setTemperatureAvg(session.getTemperatureAvg());
					newSessionRest.setWindPowerAvg(session.getWindPowerAvg());
					newSessionRest.setWindDirectionAvg(session.getWindDirectionAvg());

					newSessionRest.setGroundType(session.getGroundType());
					newSessionRest.setWeatherType(session.getWeatherType());
					
					newSessionRest.setEffortEstimation(session.getEffortEstimation());
					newSessionRest.setEffortReal(session.getEffortReal());
					newSessionRest.setTrainingLoad(session.getTrainingLoad());
					
					newSessionRest.setCadenceAvg(session.getCadenceAvg());
					
					newSessionRest.setPrivacy(session.getPrivacy());
					newSessionRest.setImported(session.getImported());
					
					
					List<SessionRest.SubsessionRest> subsessionRests = new ArrayList<SessionRest.SubsessionRest>();
					newSessionRest.setSubsessionRests(subsessionRests);

					List<SessionRest.LapRest> lapRests = new ArrayList<SessionRest.LapRest>();
					newSessionRest.setLapRests(lapRests);

					List<SessionRest.SessionSampleRest> sessionSampleRests = new ArrayList<SessionRest.SessionSampleRest>();
					newSessionRest.setSessionSampleRests(sessionSampleRests);

					sessionRests.add(newSessionRest);

				}

			} else {

				// Reached for sessions not yet executed. They carry plan data only, so executed is
				// sent as 0 and no samples are read.
				SessionRest newSessionRest = new SessionRest();

				newSessionRest.setRemoteId(session.getRid());
				newSessionRest.setLocalId(session.getId());

				newSessionRest.setTrainingId(session.getTrainingId());
				newSessionRest.setTrainingCloneTime(session.getTrainingCloneTime());
				newSessionRest.setTrainingRelativeDist(session.getTrainingRelativeDist());

				newSessionRest.setSessionModelId(tdtProviderUtils.getSessionModelRID(session.getSessionModelId()));
				newSessionRest.setPathId(tdtProviderUtils.getPathRid(session.getPathId()));

				newSessionRest.setGhostId(ghostSessionRid);
				newSessionRest.setGhostResult(session.getGhostResult());

				newSessionRest.setSessionName(session.getSessionName());
				newSessionRest.setSessionType(sessionTypeEncoded);
				newSessionRest.setSessionTarget(session.getSessionTarget());
				newSessionRest.setAutomatic(session.getAutomatic());

				newSessionRest.setStartScheduled(session.getStartScheduled());
				newSessionRest.setStartReal(session.getStartReal());
				newSessionRest.setStopReal(session.getStopReal());

				newSessionRest.setExecuted(0); // Forzato a 0
				newSessionRest.setWeightBefore(session.getWeightBefore());
				newSessionRest.setWeightAfter(session.getWeightAfter());

				newSessionRest.setSamplesCount(session.getSamplesCount());

				newSessionRest.setCaloriesTot(session.getCaloriesTot());
				newSessionRest.setDistanceTot(session.getDistanceTot());
				newSessionRest.setElevationMin(session.getElevationMin());
				newSessionRest.setElevationMax(session.getElevationMax());
				newSessionRest.setElevationTot(session.getElevationTot());
				newSessionRest.setEnergyTot(session.getEnergyTot());
				newSessionRest.setHeartrateMin(session.getHeartrateMin());
				newSessionRest.setHeartrateMax(session.getHeartrateMax());
				newSessionRest.setHeartrateAvg(session.getHeartrateAvg());
				newSessionRest.setTimeTot(session.getTimeTot());
				newSessionRest.setTimeMoving(session.getTimeMoving());
				newSessionRest.setSpeedAvg(session.getSpeedAvg());
				newSessionRest.setSpeedMax(session.getSpeedMax());
				newSessionRest.setLatitudeMin(session.getLatitudeMin());
				newSessionRest.setLatitudeMax(session.getLatitudeMax());
				newSessionRest.setLongitudeMin(session.getLongitudeMin());
				newSessionRest.setLongitudeMax(session.getLongitudeMax());
				newSessionRest.setSlopeMin(session.getSlopeMin());
				newSessionRest.setSlopeMax(session.getSlopeMax());
				newSessionRest.setPowerMin(session.getPowerMin());
				newSessionRest.setPowerMax(session.getPowerMax());				
				newSessionRest.setPowerAvg(session.getPowerAvg());
				
				newSessionRest.setEquipmentId(tdtProviderUtils.getEquipmentRid(session.getEquipmentId()));

				newSessionRest.setTemperatureAvg(session.getTemperatureAvg());
				newSessionRest.setWindPowerAvg(session.getWindPowerAvg());
				newSessionRest.setWindDirectionAvg(session.getWindDirectionAvg());

				newSessionRest.setGroundType(session.getGroundType());
				newSessionRest.setWeatherType(session.getWeatherType());
				
				newSessionRest.setEffortEstimation(session.getEffortEstimation());
				newSessionRest.setEffortReal(session.getEffortReal());
				newSessionRest.setTrainingLoad(session.getTrainingLoad());
				
				newSessionRest.setCadenceAvg(session.getCadenceAvg());
				
				newSessionRest.setPrivacy(session.getPrivacy());
				newSessionRest.setImported(session.getImported());
				
				
				if (((session.getSessionType() == 10) || 
						(session.getSessionType() == 11))) {

					List<Subsession> subsessions = tdtProviderUtils.getSubsessionsBySessionID(session.getId());

					List<SessionRest.SubsessionRest> subsessionRests = new ArrayList<SessionRest.SubsessionRest>();

					for (Subsession subsession : subsessions) {

						// Without recorded samples there are no boundary times, so both subsession
						// timestamps are always sent as 0 in this branch.
						long startTimestamp = 0;
						long endTimestamp = 0;

						SessionRest.SubsessionRest newSubsessionRest = new SessionRest.SubsessionRest();
						newSubsessionRest.setRemoteId(subsession.getRid());
						newSubsessionRest.setLocalId(subsession.getId());

						newSubsessionRest.setName(subsession.getName());
						newSubsessionRest.setDescription(subsession.getDescription());

						newSubsessionRest.setSubsessionModelId(tdtProviderUtils.getSubsessionModelRID(subsession.getSubsessionModelId()));

						newSubsessionRest.setSubsessionType(subsession.getSubsessionType());

						newSubsessionRest.setSubsessionValueMin(subsession.getSubsessionValueMin());
						newSubsessionRest.setSubsessionValueMax(subsession.getSubsessionValueMax());
						newSubsessionRest.setSubsessionValueBisMin(subsession.getSubsessionValueBisMin());
						newSubsessionRest.setSubsessionValueBisMax(subsession.getSubsessionValueBisMax());

						newSubsessionRest.setDurationExpected(subsession.getDurationExpected());
						newSubsessionRest.setDurationReal(subsession.getDurationReal());
						newSubsessionRest.setPosition(subsession.getPosition());

						newSubsessionRest.setTimeStart(startTimestamp);
						newSubsessionRest.setTimeEnd(endTimestamp);

						subsessionRests.add(newSubsessionRest);

					}

					newSessionRest.setSubsessionRests(subsessionRests);

				} else {

					// Inutile popolare per i tipi diversi da 10 e 11
					List<SessionRest.SubsessionRest> subsessionRests = new ArrayList<SessionRest.SubsessionRest>();
					newSessionRest.setSubsessionRests(subsessionRests);

				}

				// Laps and samples are always empty for sessions not yet executed, whatever their
				// type.
				List<SessionRest.LapRest> lapRests = new ArrayList<SessionRest.LapRest>();
				newSessionRest.setLapRests(lapRests);

				List<SessionRest.SessionSampleRest> sessionSampleRests = new ArrayList<SessionRest.SessionSampleRest>();
				newSessionRest.setSessionSampleRests(sessionSampleRests);

				sessionRests.add(newSessionRest);

			}

		}

		// The whole batch goes out in a single request; there is no per-session retry, so one
		// failed call leaves every session pending.
		SessionListRest sessionListRest = new SessionListRest();
		sessionListRest.setSessionRests(sessionRests);

        // The endpoint and the credentials are read on each call. A missing username or password
        // falls back to an empty string rather than skipping the request.
        String uploadUrl = EndPoints.generateUploadAllSessionEndpoint(context); 
        final ClientResource cr = new ClientResource(uploadUrl);  
        String userName = PrefUtils.getString(context, R.string.settings_profile_account_username_key, "");
        String userPassword = PrefUtils.getString(context, R.string.settings_profile_account_password_key, "");
        // The credentials are attached with HTTP basic, so they go with the request itself rather
        // than waiting for a challenge.
        ChallengeScheme myScheme=ChallengeScheme.HTTP_BASIC;
        ChallengeResponse authentication = new ChallengeResponse(myScheme, userName, userPassword);
        cr.setChallengeResponse(authentication);
        
        
        boolean success = false;
        
        try {
				        

			// Restlet builds a proxy for the SessionResource interface. upload serializes the
			// list, performs the call and parses the reply into UploadAllExtendedResponse.
			SessionResource sessionClient = cr.wrap(SessionResource.class);
			UploadAllExtendedResponse sessionResponse = sessionClient.upload(sessionListRest);
			
			if (sessionResponse != null)
				Log.d(TAG, "Success: " + sessionResponse.getSuccess() + ", Code: " + sessionResponse.getErrorCode() + ", Message: " + sessionResponse.getMessage() + ", DataCount: " + sessionResponse.getDataCount());

			// Only this branch stores the returned ids and timestamp. Both other branches return
			// false and leave the fields from any earlier run in place.
			if ((sessionResponse != null) && (sessionResponse.getSuccess())) {
				
				Log.i(TAG, "Session upload SUCCESS");
				
				idsReturned = sessionResponse.getIds();
				timestampReturned = sessionResponse.getTimestamp();
				
				success = true;

			} else if ((cr != null) && (cr.getStatus().equals(Status.CLIENT_ERROR_UNAUTHORIZED))){
				
				Log.e(TAG, "Access not authorized by server, check your credentials");
				success = false;
				
			} else {
					
				Log.e(TAG, "Unexpected status returned " + cr.getStatus());
				success = false;
	
			}						

       } catch (Exception e) {
    	   
			// Only an exception clears both the download and the upload synchronizing flags. A
			// non-success response leaves the flags as they were.
			PrefUtils.setBoolean(context, R.string.flag_app_is_synchronizing_dwl_key, false);
			PrefUtils.setBoolean(context, R.string.flag_app_is_synchronizing_upl_key, false);
    	   
			e.printStackTrace();
			success = false;
		} finally {
			// Running in finally releases the client resource on every path, including after an
			// exception.
			cr.release();
		}

        return success;
        
	}		
	

}
