/*
 * Uploads a set of locally stored sessions to the server in one authenticated request, then writes
 * the remote ids the server returns back into the local session and subsession records. execute
 * drives the flow: it checks that sync may run, then calls uploadAllSession. That method builds
 * one SessionRest per session and, on success, stores the server's id list and timestamp in
 * fields, which execute then walks. While building, sessions of type 6 whose ghost session has no
 * remote id are recorded as orphans; after upload these get a sync time of -1, and other sessions
 * get the server timestamp. The outcome is reported as a boolean in the returned Bundle.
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

/**
 * Runs as a DataDroid RequestService operation. Its fields carry state from uploadAllSession into
 * the update phase of execute, so the update loop is only valid after uploadAllSession has
 * returned true in the same run.
 */
public class SessionOrphansUpload implements RequestService.Operation {

    public static final String TAG = "SPH." + SessionOrphansUpload.class.getSimpleName();

    /**
     * Assigned in execute before uploadAllSession is called. uploadAllSession uses it for every id
     * lookup, so calling that public method directly requires this field to be set first.
     */
    private TDTrainerProviderUtils tdtProviderUtils;
    /**
     * Local ids of type-6 sessions whose ghost has remote id 0, collected while uploadAllSession
     * builds the payload. execute checks membership here to choose between the orphan and the
     * regular update for each returned id.
     */
    private List<Long> orphanSessionIDs = new ArrayList<Long>();
    /**
     * Assigned only when the server reports success. Each entry carries a success string, the
     * local and remote session id, and the local/remote pairs of that session's subsessions.
     */
    private List<IdsLocalRemoteExtendedRest> idsReturned;
    /**
     * Server timestamp from a successful upload, written as the sync time of every successfully
     * returned non-orphan session.
     */
    private long timestampReturned;
    private Bundle bundle;


    /**
     * The returned Bundle carries true only when sync is active, at least one session was found,
     * the upload succeeded and the update loop finished. Every early return leaves the preset
     * false.
     */
    @Override
    public Bundle execute(Context context, Request request) throws ConnectionException, DataException {


        // A fresh Bundle with the result preset to false means every early return reports failure
        // without further work.
        bundle = new Bundle();
        bundle.putBoolean("ch.bribedex.sphcycling.extra.sessionUploadResult", false);

        // We verify if the application can synchronize with cloud server
        if (!SyncUtils.isSyncActiveAndValid(context, true)) {
            // This return happens before the provider is obtained and without any completion
            // signal to SyncUtils, unlike the other early exits below.
            Log.e(TAG, "Synchronization procedure aborted!");
            return bundle;
        }

        // Must be obtained before uploadAllSession runs, because that method resolves remote ids
        // and reads subsessions, laps and samples through it.
        tdtProviderUtils = TDTrainerProviderUtils.Factory.get(context);

        // 1. UPLOAD DATI
        Log.d(TAG, "Uploading all orphaned sessions...");

        //1.1 Otteniamo tutte le sessioni da inviare
        List<Session> sessions = tdtProviderUtils.getAllSessions(2);
        // An empty list and a failed upload both signal completion and return the false result.
        // Only a non-empty list that uploads successfully reaches the update phase.
        if (sessions.size() > 0) {

            // On success this call has set idsReturned and timestampReturned, which the loop below
            // depends on. On failure neither field is assigned in this run.
            if (!uploadAllSession(context, sessions)) {
                SyncUtils.signalSyncUplOperationCompleted(context, SessionOrphansUpload.class.getSimpleName(), 1);
                return bundle;
            }

        } else {
            Log.e(TAG, "Nessuna session orfana da sincronizzare.");
            SyncUtils.signalSyncUplOperationCompleted(context, SessionOrphansUpload.class.getSimpleName(), 1);
            return bundle;
        }


        // 2. UPDATE DATI SINCRONIZZATI
        //2.1 Iterate each synced session and update its content
        for (IdsLocalRemoteExtendedRest idReturned : idsReturned) {

            // Ci limitiamo a considerare solamente le sessioni sincronizzate correttamente.

            boolean ok = idReturned.getSuccess().trim().equals("true");

            // The success flag arrives as a string and must equal "true" after trimming. The
            // comparison is case-sensitive, so " true " passes but "TRUE" does not. Unsuccessful
            // entries leave their local records untouched.
            if (ok) {

                // Matching is by local id, the same id put into SessionRest.setLocalId during the
                // build, so a returned entry maps back to exactly the session that produced it.
                if(orphanSessionIDs.contains(idReturned.getLocalId())){

                    // Gestione session orfane

                    Log.d(TAG, "Managing orphaned session: " + idReturned.getLocalId());

                    // 1.1 Aggiornare le session
                    Session session = tdtProviderUtils.getSession(idReturned.getLocalId());
                    // The orphan branch stores the remote id but sets sync time to -1 rather than
                    // timestampReturned, so orphans stay distinguishable from sessions updated in
                    // the other branch.
                    session.setRid(idReturned.getRemoteId());
                    session.setSyncTime(-1);
                    // Executed orphans have their post-execution counter raised, for example from
                    // 0 to 1. Since uploadAllSession only sends subsessions with times, laps and
                    // samples while this counter is 0, the next upload of this session sends the
                    // summary shape only.
                    if (session.getExecuted() == 1) {
                        session.setSyncPostExec(session.getSyncPostExec() + 1);
                    }
                    // The session must be persisted before its subsessions are updated; each
                    // record is written separately through the provider.
                    tdtProviderUtils.updateSession(session);
                    List<IdsLocalRemoteRest> idsSubReturned = idReturned.getSubsessionIds();

                    // Only subsessions listed by the server get a remote id. For a session sent
                    // without subsessions, this list is what the server returned for it, and
                    // nothing local is created here.
                    for (IdsLocalRemoteRest idSubReturned : idsSubReturned) {

                        Subsession subsession = tdtProviderUtils.getSubsession(idSubReturned.getLocalId());
                        subsession.setRid(idSubReturned.getRemoteId());
                        tdtProviderUtils.updateSubsession(subsession);
                    }

                }else{

                    // 1.2 Aggiornare le session id e il sync time
                    Session session = tdtProviderUtils.getSession(idReturned.getLocalId());
                    // A regular session receives its remote id and the shared server timestamp.
                    // Its post-execution counter is not changed in this branch, unlike the orphan
                    // branch.
                    session.setRid(idReturned.getRemoteId());
                    session.setSyncTime(timestampReturned);

                    tdtProviderUtils.updateSession(session);


                    List<IdsLocalRemoteRest> idsSubReturned = idReturned.getSubsessionIds();

                    // Same subsession update as the orphan branch: each returned pair is looked up
                    // by local id and given its remote id.
                    for (IdsLocalRemoteRest idSubReturned : idsSubReturned) {

                        Subsession subsession = tdtProviderUtils.getSubsession(idSubReturned.getLocalId());
                        subsession.setRid(idSubReturned.getRemoteId());
                        tdtProviderUtils.updateSubsession(subsession);
                    }
                }

            }
        }


        // Completion is signalled only after every returned entry has been processed, and only
        // then is the result flipped to true.
        SyncUtils.signalSyncUplOperationCompleted(context, SessionOrphansUpload.class.getSimpleName(), 1);

        bundle.putBoolean("ch.bribedex.sphcycling.extra.sessionUploadResult", true);
        return bundle;

    }


    /**
     * This method uploads the given sessions to the remote server, remembering the ghost
     * sessions whose ghost has no remote id yet as orphans.
     * @param context - The context of the application.
     * @param sessions - The sessions to upload.
     * @return true if the server accepted the upload, false otherwise.
     */
    public boolean uploadAllSession(Context context, List<Session> sessions) {
        // Receives exactly one SessionRest per input session, in input order. Each one takes one
        // of three shapes chosen below.
        List<SessionRest> sessionRests = new ArrayList<SessionRest>();

        // Iteriamo ogni sessione della lista di session orfane passata al metodo
        for (Session session : sessions) {

            // Types 10 and 11 are sent to the server as 0. The raw type is still checked later to
            // decide whether subsessions are attached. For example, a type-11 session is sent as
            // type 0 but carries its subsession list.
            int sessionTypeEncoded = session.getSessionType();
            if (sessionTypeEncoded == 10 || sessionTypeEncoded == 11) {
                sessionTypeEncoded = 0;
            }

            // Remote id of the ghost session; 0 means the ghost has not been synced
            long ghostSessionRemoteId = tdtProviderUtils.getSessionRid(session.getGhostId());

            // Orphan detection uses the encoded type, so only a raw type of 6 qualifies. Such a
            // session is still uploaded normally, with ghost id 0, and only its local id is
            // remembered for the update in execute.
            if(sessionTypeEncoded == 6 && ghostSessionRemoteId == 0){
                Log.d(TAG, "Found orphaned session: " + session.getId() + " from ghost session: " + session.getGhostId());
                orphanSessionIDs.add(session.getId());
            }


            // There are three shapes. An executed session with post-exec counter 0 gets the full
            // payload: subsessions with times for types 10/11, laps for type 5, and all samples.
            // An executed session with a non-zero counter gets summary fields with empty lists. A
            // session that was not executed gets summary fields, with untimed subsessions for
            // types 10/11, and empty lap and sample lists.
            if (session.getExecuted() == 1) {

                if (session.getSyncPostExec() == 0) {

                    // -----------------------------------------------------------------------------------------------------
                    // SESSIONE ESEGUITA - SUBSESSIONI, LAP E CAMPIONI INCLUSI
                    // -----------------------------------------------------------------------------------------------------

                    SessionRest sessionRest = new SessionRest();
                    // Both ids are sent. The local id is what execute later uses to find the
                    // record again from the server's response.
                    sessionRest.setRemoteId(session.getRid());
                    sessionRest.setLocalId(session.getId());
                    sessionRest.setTrainingId(session.getTrainingId());
                    sessionRest.setTrainingCloneTime(session.getTrainingCloneTime());
                    sessionRest.setTrainingRelativeDist(session.getTrainingRelativeDist());
                    // Model, path and, further down, equipment references are translated from
                    // local ids to remote ids through the provider before sending.
                    sessionRest.setSessionModelId(tdtProviderUtils.getSessionModelRID(session.getSessionModelId()));
                    sessionRest.setPathId(tdtProviderUtils.getPathRid(session.getPathId()));
                    // The ghost is sent by its remote id, computed once per session above, not by
                    // its local ghost id.
                    sessionRest.setGhostId(ghostSessionRemoteId);
                    sessionRest.setGhostResult(session.getGhostResult());
                    sessionRest.setSessionName(session.getSessionName());
                    sessionRest.setSessionType(sessionTypeEncoded);
                    sessionRest.setSessionTarget(session.getSessionTarget());
                    sessionRest.setAutomatic(session.getAutomatic());
                    sessionRest.setStartScheduled(session.getStartScheduled());
                    sessionRest.setStartReal(session.getStartReal());
                    sessionRest.setStopReal(session.getStopReal());
                    // The executed flag is written as a constant here and in the summary shape,
                    // and as 0 for non-executed sessions. This matches the branch taken rather
                    // than copying the stored value.
                    sessionRest.setExecuted(1);
                    sessionRest.setWeightBefore(session.getWeightBefore());
                    sessionRest.setWeightAfter(session.getWeightAfter());
                    sessionRest.setSamplesCount(session.getSamplesCount());
                    sessionRest.setCaloriesTot(session.getCaloriesTot());
                    sessionRest.setDistanceTot(session.getDistanceTot());
                    sessionRest.setElevationMin(session.getElevationMin());
                    sessionRest.setElevationMax(session.getElevationMax());
                    sessionRest.setElevationTot(session.getElevationTot());
                    sessionRest.setEnergyTot(session.getEnergyTot());
                    sessionRest.setHeartrateMin(session.getHeartrateMin());
                    sessionRest.setHeartrateMax(session.getHeartrateMax());
                    sessionRest.setHeartrateAvg(session.getHeartrateAvg());
                    sessionRest.setTimeTot(session.getTimeTot());
                    sessionRest.setTimeMoving(session.getTimeMoving());
                    sessionRest.setSpeedAvg(session.getSpeedAvg());
                    sessionRest.setSpeedMax(session.getSpeedMax());
                    sessionRest.setLatitudeMin(session.getLatitudeMin());
                    sessionRest.setLatitudeMax(session.getLatitudeMax());
                    sessionRest.setLongitudeMin(session.getLongitudeMin());
                    sessionRest.setLongitudeMax(session.getLongitudeMax());
                    sessionRest.setSlopeMin(session.getSlopeMin());
                    sessionRest.setSlopeMax(session.getSlopeMax());
                    sessionRest.setPowerMin(session.getPowerMin());
                    sessionRest.setPowerMax(session.getPowerMax());
                    sessionRest.setPowerAvg(session.getPowerAvg());
                    sessionRest.setEquipmentId(tdtProviderUtils.getEquipmentRid(session.getEquipmentId()));
                    sessionRest.setTemperatureAvg(session.getTemperatureAvg());
                    sessionRest.setWindPowerAvg(session.getWindPowerAvg());
                    sessionRest.setWindDirectionAvg(session.getWindDirectionAvg());
                    sessionRest.setGroundType(session.getGroundType());
                    sessionRest.setWeatherType(session.getWeatherType());
                    sessionRest.setEffortEstimation(session.getEffortEstimation());
                    sessionRest.setEffortReal(session.getEffortReal());
                    sessionRest.setTrainingLoad(session.getTrainingLoad());
                    sessionRest.setCadenceAvg(session.getCadenceAvg());
                    sessionRest.setPrivacy(session.getPrivacy());
                    sessionRest.setImported(session.getImported());

                    // This tests the raw type, not the encoded one, because types 10 and 11 were
                    // already rewritten to 0 in sessionTypeEncoded.
                    if (session.getSessionType() == 10 || session.getSessionType() == 11) {

                        List<Subsession> subSessions = tdtProviderUtils.getSubsessionsBySessionID(session.getId());
                        List<SessionRest.SubsessionRest> subSessionsRest = new ArrayList<SessionRest.SubsessionRest>();

                        for (Subsession s : subSessions) {

                            // Start and end stay 0 when the subsession has no first or last sample
                            // id. For example, a subsession with firstId -1 and lastId 57 is sent
                            // with timeStart 0 and timeEnd set to the time of sample 57.
                            long timeStart = 0;
                            long timeStop = 0;

                            if (s.getFirstId() != -1) {
                                // The first and last ids refer to stored samples. Their
                                // Location.getTime value, in milliseconds since the epoch, becomes
                                // the subsession's start or end time.
                                Location firstSample = tdtProviderUtils.getSessionSample(s.getFirstId());
                                timeStart = firstSample.getTime();
                            }

                            if (s.getLastId() != -1) {
                                Location lastSample = tdtProviderUtils.getSessionSample(s.getLastId());
                                timeStop = lastSample.getTime();
                            }

                            SessionRest.SubsessionRest subSessionRest = new SessionRest.SubsessionRest();
                            subSessionRest.setRemoteId(s.getRid());
                            subSessionRest.setLocalId(s.getId());
                            subSessionRest.setName(s.getName());
                            subSessionRest.setDescription(s.getDescription());
                            // The subsession model id is converted to its remote id the same way
                            // the session model id is.
                            subSessionRest.setSubsessionModelId(tdtProviderUtils.getSubsessionModelRID(s.getSubsessionModelId()));
                            subSessionRest.setSubsessionType(s.getSubsessionType());
                            subSessionRest.setSubsessionValueMin(s.getSubsessionValueMin());
                            subSessionRest.setSubsessionValueMax(s.getSubsessionValueMax());
                            subSessionRest.setSubsessionValueBisMin(s.getSubsessionValueBisMin());
                            subSessionRest.setSubsessionValueBisMax(s.getSubsessionValueBisMax());
                            subSessionRest.setDurationExpected(s.getDurationExpected());
                            subSessionRest.setDurationReal(s.getDurationReal());
                            subSessionRest.setPosition(s.getPosition());
                            subSessionRest.setTimeStart(timeStart);
                            subSessionRest.setTimeEnd(timeStop);

                            subSessionsRest.add(subSessionRest);
                        }

                        // The list may be empty when the session has no stored subsessions. It is
                        // still set, like the empty list in the else branch.
                        sessionRest.setSubsessionRests(subSessionsRest);

                    } else {
                        // Subsession rests list
                        List<SessionRest.SubsessionRest> subSessionsRest = new ArrayList<SessionRest.SubsessionRest>();
                        // Every shape sets all three child lists explicitly, with empty lists
                        // where nothing is sent, so no SessionRest leaves one of them unset.
                        sessionRest.setSubsessionRests(subSessionsRest);
                    }

                    // Lap Rests (only if session type = circuit) --------------------------------
                    if (session.getSessionType() == 5) {

                        // Only the lap counter and lap time are sent for each lap; no ids are
                        // included. This is why execute has no lap ids to apply afterwards.
                        List<CircuitLap> laps = tdtProviderUtils.getCircuitLapsBySessionID(session.getId());
                        List<SessionRest.LapRest> lapsRest = new ArrayList<SessionRest.LapRest>();

                        for (CircuitLap l : laps) {

                            SessionRest.LapRest lapRest = new SessionRest.LapRest();
                            lapRest.setLapCounter(l.getLapCounter());
                            lapRest.setLapTime(l.getLapTime());

                            lapsRest.add(lapRest);

                        }

                        sessionRest.setLapRests(lapsRest);

                    } else {
                        // Lap rests list
                        List<SessionRest.LapRest> lapRests = new ArrayList<SessionRest.LapRest>();
                        sessionRest.setLapRests(lapRests);
                    }

                    // Session sample rests  --------------------------------
                    List<Location> samples = tdtProviderUtils.getSessionSamplesBySessionId(session.getId(), false, 0);
                    // Each stored sample becomes one SessionSampleRest, keeping its local id so
                    // that individual samples stay identifiable in the payload.
                    List<SessionRest.SessionSampleRest> samplesRest = new ArrayList<SessionRest.SessionSampleRest>();

                    for (Location l : samples) {

                        // The provider's samples must be TDTrainerLocation instances; any other
                        // Location subtype makes this cast throw ClassCastException, which is not
                        // caught in this loop.
                        TDTrainerLocation tmpLocation = (TDTrainerLocation) l;
                        SessionRest.SessionSampleRest sampleRest = new SessionRest.SessionSampleRest();

                        sampleRest.setLocalId(tmpLocation.getId());
                        // Several values are narrowed. The relative time is cast to int, and
                        // altitude is rounded, so 412.6 becomes 413. Latitude and longitude go
                        // from double to float, keeping about seven significant digits, and
                        // accuracy is rounded from float to int.
                        sampleRest.setTimestampRelative((int) tmpLocation.getTimeRelative());
                        sampleRest.setAltitude((int) Math.round(tmpLocation.getAltitude()));
                        sampleRest.setCalories(tmpLocation.getCalories());
                        sampleRest.setHeartrate(tmpLocation.getHeartrate());
                        sampleRest.setLatitude((float) tmpLocation.getLatitude());
                        sampleRest.setLongitude((float) tmpLocation.getLongitude());
                        sampleRest.setSlope(tmpLocation.getSlope());
                        sampleRest.setSpeed(tmpLocation.getSpeed());
                        sampleRest.setCadence(tmpLocation.getCadence());
                        sampleRest.setTemperature(tmpLocation.getTemperature());
                        // The absolute sample time is sent alongside the relative one, both taken
                        // from the same stored sample.
                        sampleRest.setTimestamp(tmpLocation.getTime());
                        sampleRest.setAccuracy(Math.round(tmpLocation.getAccuracy()));
                        sampleRest.setBearing(tmpLocation.getBearing());
                        sampleRest.setEnergyTot(tmpLocation.getEnergyTot());
                        sampleRest.setPower(tmpLocation.getPower());
                        sampleRest.setWindPower(tmpLocation.getWindPower());
                        sampleRest.setWindDirection(tmpLocation.getWindDirection());
                        sampleRest.setDistance(tmpLocation.getDistance());
                        sampleRest.setLap(tmpLocation.getLap());

                        samplesRest.add(sampleRest);
                    }

                    sessionRest.setSessionSampleRests(samplesRest);
                    // The full SessionRest is added only after all three child lists have been
                    // attached.
                    sessionRests.add(sessionRest);
                    // -----------------------------------------------------------------------------------------------------

                } else {

                    // -------------------------------------------------------------------------------------------------------------------
                    // SESSIONE ESEGUITA GIA' SINCRONIZZATA - SENZA SUBSESSIONI, LAP E CAMPIONI
                    // -------------------------------------------------------------------------------------------------------------------

                    SessionRest sessionRest = new SessionRest();
                    // This shape is sent for executed sessions whose post-execution counter is
                    // non-zero. It carries the same summary fields as the full shape, but no
                    // children.
                    sessionRest.setRemoteId(session.getRid());
                    sessionRest.setLocalId(session.getId());

                    sessionRest.setTrainingId(session.getTrainingId());
                    sessionRest.setTrainingCloneTime(session.getTrainingCloneTime());
                    sessionRest.setTrainingRelativeDist(session.getTrainingRelativeDist());
                    sessionRest.setSessionModelId(tdtProviderUtils.getSessionModelRID(session.getSessionModelId()));
                    sessionRest.setPathId(tdtProviderUtils.getPathRid(session.getPathId()));
                    // The ghost remote id is sent in this shape too, so an orphan that was already
                    // executed and counted is still sent with ghost id 0 until its ghost has a
                    // remote id.
                    sessionRest.setGhostId(ghostSessionRemoteId);
                    sessionRest.setGhostResult(session.getGhostResult());
                    sessionRest.setSessionName(session.getSessionName());
                    sessionRest.setSessionType(sessionTypeEncoded);
                    sessionRest.setSessionTarget(session.getSessionTarget());
                    sessionRest.setAutomatic(session.getAutomatic());
                    sessionRest.setStartScheduled(session.getStartScheduled());
                    sessionRest.setStartReal(session.getStartReal());
                    sessionRest.setStopReal(session.getStopReal());
                    // The flag is still 1 here even though no samples are attached; what separates
                    // this shape is the post-exec counter, not the executed flag.
                    sessionRest.setExecuted(1);
                    sessionRest.setWeightBefore(session.getWeightBefore());
                    sessionRest.setWeightAfter(session.getWeightAfter());
                    sessionRest.setSamplesCount(session.getSamplesCount());
                    sessionRest.setCaloriesTot(session.getCaloriesTot());
                    sessionRest.setDistanceTot(session.getDistanceTot());
                    sessionRest.setElevationMin(session.getElevationMin());
                    sessionRest.setElevationMax(session.getElevationMax());
                    sessionRest.setElevationTot(session.getElevationTot());
                    sessionRest.setEnergyTot(session.getEnergyTot());
                    sessionRest.setHeartrateMin(session.getHeartrateMin());
                    sessionRest.setHeartrateMax(session.getHeartrateMax());
                    sessionRest.setHeartrateAvg(session.getHeartrateAvg());
                    sessionRest.setTimeTot(session.getTimeTot());
                    sessionRest.setTimeMoving(session.getTimeMoving());
                    sessionRest.setSpeedAvg(session.getSpeedAvg());
                    sessionRest.setSpeedMax(session.getSpeedMax());
                    sessionRest.setLatitudeMin(session.getLatitudeMin());
                    sessionRest.setLatitudeMax(session.getLatitudeMax());
                    sessionRest.setLongitudeMin(session.getLongitudeMin());
                    sessionRest.setLongitudeMax(session.getLongitudeMax());
                    sessionRest.setSlopeMin(session.getSlopeMin());
                    sessionRest.setSlopeMax(session.getSlopeMax());
                    sessionRest.setPowerMin(session.getPowerMin());
                    sessionRest.setPowerMax(session.getPowerMax());
                    sessionRest.setPowerAvg(session.getPowerAvg());
                    sessionRest.setEquipmentId(tdtProviderUtils.getEquipmentRid(session.getEquipmentId()));
                    sessionRest.setTemperatureAvg(session.getTemperatureAvg());
                    sessionRest.setWindPowerAvg(session.getWindPowerAvg());
                    sessionRest.setWindDirectionAvg(session.getWindDirectionAvg());
                    sessionRest.setGroundType(session.getGroundType());
                    sessionRest.setWeatherType(session.getWeatherType());
                    sessionRest.setEffortEstimation(session.getEffortEstimation());
                    sessionRest.setEffortReal(session.getEffortReal());
                    sessionRest.setTrainingLoad(session.getTrainingLoad());
                    sessionRest.setCadenceAvg(session.getCadenceAvg());
                    sessionRest.setPrivacy(session.getPrivacy());
                    sessionRest.setImported(session.getImported());

                    // Subsession rests list
                    List<SessionRest.SubsessionRest> subSessionsRest = new ArrayList<SessionRest.SubsessionRest>();
                    sessionRest.setSubsessionRests(subSessionsRest);

                    // Lap rests list
                    List<SessionRest.LapRest> lapRests = new ArrayList<SessionRest.LapRest>();
                    sessionRest.setLapRests(lapRests);

                    // Session sample rests list
                    List<SessionRest.SessionSampleRest> sessionSampleRests = new ArrayList<SessionRest.SessionSampleRest>();
                    sessionRest.setSessionSampleRests(sessionSampleRests);

                    // Aggiungiamo la session alla lista delle session da sincronizzare
                    sessionRests.add(sessionRest);
                    // -------------------------------------------------------------------------------------------------------------------
                }
            } else {

                // -------------------------------------------------------------------------------------------------------------------
                // SESSIONE NON ESEGUITA - SUBSESSIONI SENZA TEMPI, NESSUN LAP NE' CAMPIONE
                // -------------------------------------------------------------------------------------------------------------------

                SessionRest sessionRest = new SessionRest();
                // Non-executed sessions still send every summary field from the local record, with
                // the executed flag forced to 0.
                sessionRest.setRemoteId(session.getRid());
                sessionRest.setLocalId(session.getId());
                sessionRest.setTrainingId(session.getTrainingId());
                sessionRest.setTrainingCloneTime(session.getTrainingCloneTime());
                sessionRest.setTrainingRelativeDist(session.getTrainingRelativeDist());
                sessionRest.setSessionModelId(tdtProviderUtils.getSessionModelRID(session.getSessionModelId()));
                sessionRest.setPathId(tdtProviderUtils.getPathRid(session.getPathId()));
                sessionRest.setGhostId(ghostSessionRemoteId);
                sessionRest.setGhostResult(session.getGhostResult());
                sessionRest.setSessionName(session.getSessionName());
                sessionRest.setSessionType(sessionTypeEncoded);
                sessionRest.setSessionTarget(session.getSessionTarget());
                sessionRest.setAutomatic(session.getAutomatic());
                sessionRest.setStartScheduled(session.getStartScheduled());
                sessionRest.setStartReal(session.getStartReal());
                sessionRest.setStopReal(session.getStopReal());
                // The flag is forced to 0 regardless of any stored start or stop times copied just
                // above.
                sessionRest.setExecuted(0);
                sessionRest.setWeightBefore(session.getWeightBefore());
                sessionRest.setWeightAfter(session.getWeightAfter());
                sessionRest.setSamplesCount(session.getSamplesCount());
                sessionRest.setCaloriesTot(session.getCaloriesTot());
                sessionRest.setDistanceTot(session.getDistanceTot());
                sessionRest.setElevationMin(session.getElevationMin());
                sessionRest.setElevationMax(session.getElevationMax());
                sessionRest.setElevationTot(session.getElevationTot());
                sessionRest.setEnergyTot(session.getEnergyTot());
                sessionRest.setHeartrateMin(session.getHeartrateMin());
                sessionRest.setHeartrateMax(session.getHeartrateMax());
                sessionRest.setHeartrateAvg(session.getHeartrateAvg());
                sessionRest.setTimeTot(session.getTimeTot());
                sessionRest.setTimeMoving(session.getTimeMoving());
                sessionRest.setSpeedAvg(session.getSpeedAvg());
                sessionRest.setSpeedMax(session.getSpeedMax());
                sessionRest.setLatitudeMin(session.getLatitudeMin());
                sessionRest.setLatitudeMax(session.getLatitudeMax());
                sessionRest.setLongitudeMin(session.getLongitudeMin());
                sessionRest.setLongitudeMax(session.getLongitudeMax());
                sessionRest.setSlopeMin(session.getSlopeMin());
                sessionRest.setSlopeMax(session.getSlopeMax());
                sessionRest.setPowerMin(session.getPowerMin());
                sessionRest.setPowerMax(session.getPowerMax());
                sessionRest.setPowerAvg(session.getPowerAvg());
                sessionRest.setEquipmentId(tdtProviderUtils.getEquipmentRid(session.getEquipmentId()));
                sessionRest.setTemperatureAvg(session.getTemperatureAvg());
                sessionRest.setWindPowerAvg(session.getWindPowerAvg());
                sessionRest.setWindDirectionAvg(session.getWindDirectionAvg());
                sessionRest.setGroundType(session.getGroundType());
                sessionRest.setWeatherType(session.getWeatherType());
                sessionRest.setEffortEstimation(session.getEffortEstimation());
                sessionRest.setEffortReal(session.getEffortReal());
                sessionRest.setTrainingLoad(session.getTrainingLoad());
                sessionRest.setCadenceAvg(session.getCadenceAvg());
                sessionRest.setPrivacy(session.getPrivacy());
                sessionRest.setImported(session.getImported());

                // Subsessions are attached by the raw type here too, but without sample lookups,
                // because an unexecuted session has no samples to time them from.
                if (session.getSessionType() == 10 || session.getSessionType() == 11) {

                    List<Subsession> subSessions = tdtProviderUtils.getSubsessionsBySessionID(session.getId());
                    List<SessionRest.SubsessionRest> subSessionsRest = new ArrayList<SessionRest.SubsessionRest>();

                    for (Subsession s : subSessions) {

                        SessionRest.SubsessionRest subSessionRest = new SessionRest.SubsessionRest();
                        subSessionRest.setRemoteId(s.getRid());
                        subSessionRest.setLocalId(s.getId());
                        subSessionRest.setName(s.getName());
                        subSessionRest.setDescription(s.getDescription());
                        subSessionRest.setSubsessionModelId(tdtProviderUtils.getSubsessionModelRID(s.getSubsessionModelId()));
                        subSessionRest.setSubsessionType(s.getSubsessionType());
                        subSessionRest.setSubsessionValueMin(s.getSubsessionValueMin());
                        subSessionRest.setSubsessionValueMax(s.getSubsessionValueMax());
                        subSessionRest.setSubsessionValueBisMin(s.getSubsessionValueBisMin());
                        subSessionRest.setSubsessionValueBisMax(s.getSubsessionValueBisMax());
                        subSessionRest.setDurationExpected(s.getDurationExpected());
                        subSessionRest.setDurationReal(s.getDurationReal());
                        subSessionRest.setPosition(s.getPosition());
                        // Times are fixed at 0 instead of being derived from first and last sample
                        // ids as in the full shape.
                        subSessionRest.setTimeStart(0);
                        subSessionRest.setTimeEnd(0);

                        subSessionsRest.add(subSessionRest);
                    }

                    sessionRest.setSubsessionRests(subSessionsRest);

                } else {
                    // Subsession rests list
                    List<SessionRest.SubsessionRest> subSessionsRest = new ArrayList<SessionRest.SubsessionRest>();
                    sessionRest.setSubsessionRests(subSessionsRest);
                }

                // Lap rests list
                List<SessionRest.LapRest> lapRests = new ArrayList<SessionRest.LapRest>();
                // Laps and samples are always empty for non-executed sessions, whatever the
                // session type, including type 5.
                sessionRest.setLapRests(lapRests);

                // Session sample rests list
                List<SessionRest.SessionSampleRest> sessionSampleRests = new ArrayList<SessionRest.SessionSampleRest>();
                sessionRest.setSessionSampleRests(sessionSampleRests);

                // Aggiungiamo la session alla lista delle session da sincronizzare
                sessionRests.add(sessionRest);
                // -------------------------------------------------------------------------------------------------------------------

            }
        }

        // Preparazione lista di session rest
        SessionListRest sessionListRest = new SessionListRest();
        // All sessions are wrapped in a single list object and go to the server in one call, so
        // the whole upload succeeds or fails together.
        sessionListRest.setSessionRests(sessionRests);


        // COMUNICAZIONE col server
        ClientResource clientResource = new ClientResource(EndPoints.generateUploadAllSessionEndpoint(context));
        String username = PrefUtils.getString(context, R.string.settings_profile_account_username_key, "");
        String password = PrefUtils.getString(context, R.string.settings_profile_account_password_key, "");
        ChallengeScheme scheme = ChallengeScheme.HTTP_BASIC;
        ChallengeResponse authentication = new ChallengeResponse(scheme, username, password);
        clientResource.setChallengeResponse(authentication);

        try {
            // wrap produces a proxy implementing SessionResource, and upload serialises
            // sessionListRest into one request, returning the parsed response.
            SessionResource sessionResource = clientResource.wrap(SessionResource.class);
            UploadAllExtendedResponse sessionResponse = sessionResource.upload(sessionListRest);

            // A null response is not logged here. It falls through to the status checks below.
            if (sessionResponse != null)
            Log.d(TAG, "Success: " + sessionResponse.getSuccess() +
                    ", Code: " + sessionResponse.getErrorCode() +
                    ", Message: " + sessionResponse.getMessage() +
                    ", DataCount: " + sessionResponse.getDataCount());

            // This is the only place idsReturned and timestampReturned are assigned, and the only
            // path that returns true.
            if (sessionResponse != null && sessionResponse.getSuccess()) {

                Log.i(TAG, "Session upload SUCCESS");

                idsReturned = sessionResponse.getIds();
                timestampReturned = sessionResponse.getTimestamp();

                return true;

            } else if (clientResource != null && clientResource.getStatus().equals(Status.CLIENT_ERROR_UNAUTHORIZED)) {

                // An unauthorized status is only logged; the method then returns false without
                // retrying.
                Log.e(TAG, "Access not authorized by server, check your credentials");

            } else {

                // Any other status, including a null response with a success status, ends here and
                // the method returns false.
                Log.e(TAG, "Unexpected status returned " + clientResource.getStatus());
            }

        } catch (Exception e) {
            // Resetta i flag per permettere ulteriori sincronizzazioni
            PrefUtils.setBoolean(context, R.string.flag_app_is_synchronizing_dwl_key, false);
            // Only the exception path clears the download and upload synchronizing flags. The
            // unauthorized and unexpected-status branches return false without touching them.
            PrefUtils.setBoolean(context, R.string.flag_app_is_synchronizing_upl_key, false);
            e.printStackTrace();
        } finally {
            // The finally block releases the resource on every path, including after the
            // successful return above, once the response has already been read.
            clientResource.release();
        }

        // False covers a null or unsuccessful response, an unauthorized status, any other status
        // and any exception thrown during the call. In each of these cases idsReturned is not
        // assigned.
        return false;
    }


}
