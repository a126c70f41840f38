/*
 * Fetches the session heads returned by a remote endpoint using HTTP Basic credentials and
 * reconciles each one with the local database through TDTrainerProviderUtils. execute checks that
 * synchronization is active, creates the provider helper, runs the download and reports the
 * outcome in the returned Bundle. downloadAllSessionJustHeads makes the network call and handles
 * each session. It first decodes the session's type and ghost reference. Then, by the remote and
 * local executed flags, it inserts the session, updates some fields, replaces it with fresh
 * subsessions, or ignores it. Only after all sessions are handled does it store the response
 * timestamp and start follow-up requests for orphaned sessions and paths.
 */
package ch.bribedex.sphcycling.service.data.operation;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import ch.bribedex.sphcycling.Log;
import ch.bribedex.sphcycling.R;
import ch.bribedex.sphcycling.content.Session;
import ch.bribedex.sphcycling.content.Subsession;
import ch.bribedex.sphcycling.content.TDTrainerProviderUtils;
import ch.bribedex.sphcycling.io.rest.EndPoints;
import ch.bribedex.sphcycling.io.rest.api.SessionResource;
import ch.bribedex.sphcycling.io.rest.model.SessionResponse;
import ch.bribedex.sphcycling.io.rest.model.SessionRest;
import ch.bribedex.sphcycling.service.data.RequestFactory;
import ch.bribedex.sphcycling.service.data.SyncManager;
import ch.bribedex.sphcycling.util.PrefUtils;
import ch.bribedex.sphcycling.util.SyncUtils;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.exception.DataException;
import com.foxykeep.datadroid.requestmanager.Request;
import com.foxykeep.datadroid.service.RequestService;

import java.util.List;

import org.restlet.data.ChallengeResponse;
import org.restlet.data.ChallengeScheme;
import org.restlet.resource.ClientResource;

/**
 * Downloads all the new sessions (just heads) together with their subsessions and stores
 * them in the local database.
 *
 * @see ch.bribedex.sphcycling.io.rest.api.SessionResource
 */
public class SessionAllJustHeadsDownload implements RequestService.Operation {

    /**
     * tag finale base finale: SPH.[NOME_CLASSE]
     */
    public static final String TAG = "SPH." + SessionAllJustHeadsDownload.class.getSimpleName();

    /**
     * Reply returned by execute. It is replaced with a fresh Bundle on every call and holds one
     * boolean under the session download result key.
     */
    private Bundle bundle;

    /**
     * Provider helper used for every local lookup, insert, update and delete below. It is only
     * assigned in step 1 of execute, so downloadAllSessionJustHeads depends on execute having set
     * it first.
     */
    private TDTrainerProviderUtils tdtProviderUtils;

    /**
     * Entry point for the request service. The returned flag is true only when the sync check
     * passes and the download returns true; every other path returns it as false. The
     * download-completed signal is sent after the download whether it succeeded or not, but not
     * when the sync check aborts the operation.
     */
    @Override
    public Bundle execute(final Context context, final Request request) throws ConnectionException, DataException {

        bundle = new Bundle();
        // The flag starts as false, so each early return below already reports failure without
        // another write to the bundle.
        bundle.putBoolean("ch.bribedex.sphcycling.extra.sessionDownloadResult", false);

        /* 0) Check if the synchronization process is active and valid */
        if (!SyncUtils.isSyncActiveAndValid(context, false)) {
            Log.e(TAG, "Synchronization procedure aborted!");
            // Leaves before the provider helper is created and before any completion signal, so
            // nothing is downloaded and this class does not mark the operation as completed.
            return bundle;
        }

        /* 1) Initializing database providers */
        tdtProviderUtils = TDTrainerProviderUtils.Factory.get(context);

        /* 2) Downloading all the new sessions data (just heads) */
        Log.d(TAG, "Downloading all new sessions (just heads)...");
        // Runs the blocking remote call and the whole local reconciliation on this thread;
        // exceptions raised inside are caught in that method and turned into false.
        final boolean result = downloadAllSessionJustHeads(context);
        if (!result) {
            // The completion signal is sent here too, with the same class name and count as on
            // success; only the bundle flag, left false, tells the two outcomes apart.
            SyncUtils.signalSyncDwlOperationCompleted(context, SessionAllJustHeadsDownload.class.getSimpleName(), 1);
            return bundle;
        }

        /* 3) Return the result */
        SyncUtils.signalSyncDwlOperationCompleted(context, SessionAllJustHeadsDownload.class.getSimpleName(), 1);
        // Set only on the path where the download returned true.
        bundle.putBoolean("ch.bribedex.sphcycling.extra.sessionDownloadResult", true);
        return bundle;
    }

    /**
     * Remote call to one of the catalog services (see {@link ch.bribedex.sphcycling.io.rest.api.SessionResource}),
     * it synchronously retrieves the collection of all the new session records (just heads).
     * <p/>
     * In case of success, the received {@link ch.bribedex.sphcycling.io.rest.model.SessionResponse}
     * is used to insert, replace or update the local session records.
     *
     * @param context The context
     * @return True if the data retrieval operation has been successfully completed, false otherwise
     */
    public boolean downloadAllSessionJustHeads(final Context context) {

        // Stays false unless the try block reaches its last step; the catch never sets it, so any
        // exception makes the method return false.
        boolean result = false;

        /* Creating client resource */
        final String endpoint = EndPoints.generateDownloadAllSessionJustHeadsEndpoint(context);
        // The endpoint URL is built from the context, and the resource created here is released in
        // the finally block whether the request succeeds or not.
        final ClientResource clientResource = new ClientResource(endpoint);

        /* Get user credentials from shared preferences */
        final String username = PrefUtils.getString(context, R.string.settings_profile_account_username_key, "");
        // Both credentials are read from shared preferences on every call, with the given default
        // when no value is stored, so a changed account takes effect on the next download.
        final String password = PrefUtils.getString(context, R.string.settings_profile_account_password_key, "");
        // HTTP Basic sends the username and password with the request itself, so no separate login
        // call is made.
        final ChallengeScheme scheme = ChallengeScheme.HTTP_BASIC;
        // The challenge response is attached to the client resource before the proxy is created,
        // so the request made through the proxy carries these credentials.
        final ChallengeResponse authentication = new ChallengeResponse(scheme, username, password);

        /* Setting basic security credentials */
        clientResource.setChallengeResponse(authentication);

        // A single try covers the request, the whole loop and the follow-up requests. A failure at
        // any point stops the loop: rows already written for earlier sessions stay in the
        // database, but the sync timestamp is not advanced.
        try {
            /* Performing request authenticating it with the user credentials */
            final SessionResource projectResource = clientResource.wrap(SessionResource.class);
            // wrap builds a proxy that implements SessionResource on top of the client resource.
            // download performs the synchronous call and returns the parsed response, which
            // supplies both the session list and the timestamp used below.
            final SessionResponse sessionResponse = projectResource.download();
            Log.d(TAG, "New session data downloaded (just heads)");

            /* Parsing the server response */
            final List<SessionRest> sessionRestList = sessionResponse.getSessions();

            // Sessions are handled one at a time. The path is chosen by the remote executed flag,
            // by whether getSessionIdByRid finds the remote id locally, and by the local executed
            // flag.
            for (final SessionRest sessionRest : sessionRestList) {

                /* Sessions of type 0 are decoded as type 10 (not automatic) or 11 (automatic) */
                int type = sessionRest.getSessionType();
                // A remote type 0 is turned into 10 when automatic is 0 and into 11 for any other
                // automatic value; every other type is kept as sent.
                if (type == 0) {
                    // For example, type 0 with automatic 1 is stored as 11, while type 0 with
                    // automatic 0 is stored as 10.
                    type = (sessionRest.getAutomatic() == 0) ? 10 : 11;
                }

                /* Sessions of type 6 refer to a ghost session; -3 marks a ghost missing locally */
                long ghostId = -1;
                // The check uses the decoded type, so only sessions sent as type 6 get a ghost
                // reference; all others store a ghostId of -1.
                if (type == 6) {
                    // The ghost's remote id is mapped to a local session id; a result of -1 is
                    // read as no local row for that ghost.
                    ghostId = tdtProviderUtils.getSessionIdByRid(sessionRest.getGhostId());
                    if (ghostId == -1) {
                        // Storing -3 instead of -1 keeps a ghost that is known remotely but
                        // missing locally distinct from a session that has no ghost at all.
                        ghostId = -3;
                    }
                }

                /* Initializing database record references */
                long sessionId;

                // Remote executed sessions: every write in this branch sets executed to 1 and
                // syncPostExec to 1.
                if (sessionRest.getExecuted() == 1) {   /* EXECUTED */

                    /* Looking for the session in the local database */
                    sessionId = tdtProviderUtils.getSessionIdByRid(sessionRest.getRemoteId());

                    // A lookup result of -1 is treated as no local row for this remote id, so the
                    // session is created from scratch.
                    if (sessionId == -1) {

                        /* =============================== *
                         * [CASE 1] (FIELD INSERTION)      *
                         * =============================== */
                        Log.d(TAG, "Inserisco la session remota (eseguita): " + sessionRest.getRemoteId());

                        /* Inserting the new session in the database */
                        final Session session = new Session();

                        /* Populating the session object */
                        session.setRid(sessionRest.getRemoteId());
                        // Every session written in this pass gets the same sync time, the
                        // timestamp of the whole response, not a value per session.
                        session.setSyncTime(sessionResponse.getTimestamp());
                        session.setStartReal(sessionRest.getStartReal());
                        session.setStartScheduled(sessionRest.getStartScheduled());
                        session.setStopReal(sessionRest.getStopReal());
                        // Set explicitly from the branch, not copied from the remote record.
                        session.setExecuted(1);
                        session.setWeightBefore(sessionRest.getWeightBefore());
                        session.setWeightAfter(sessionRest.getWeightAfter());
                        session.setEffortEstimation(sessionRest.getEffortEstimation());
                        session.setEffortReal(sessionRest.getEffortReal());
                        session.setTrainingLoad(sessionRest.getTrainingLoad());
                        session.setTrainingId(sessionRest.getTrainingId());
                        session.setTrainingCloneTime(sessionRest.getTrainingCloneTime());
                        session.setTrainingRelativeDist(sessionRest.getTrainingRelativeDist());
                        session.setSessionName(sessionRest.getSessionName());
                        session.setSessionType(type);
                        session.setSessionTarget(sessionRest.getSessionTarget());
                        // References to other records are translated from remote ids to local ids
                        // through provider lookups before they are stored.
                        session.setSessionModelId(tdtProviderUtils.getSessionModelIdByRid(sessionRest.getSessionModelId()));
                        session.setAutomatic(sessionRest.getAutomatic());
                        session.setEquipmentId(tdtProviderUtils.getEquipmentIdByRid(sessionRest.getEquipmentId()));
                        session.setTimeMoving(sessionRest.getTimeMoving());
                        session.setTimeTot(sessionRest.getTimeTot());
                        session.setDistanceTot(sessionRest.getDistanceTot());
                        session.setLatitudeMin(sessionRest.getLatitudeMin());
                        session.setLatitudeMax(sessionRest.getLatitudeMax());
                        session.setLongitudeMin(sessionRest.getLongitudeMin());
                        session.setLongitudeMax(sessionRest.getLongitudeMax());
                        session.setSpeedAvg(sessionRest.getSpeedAvg());
                        session.setSpeedMax(sessionRest.getSpeedMax());
                        session.setCadenceAvg(sessionRest.getCadenceAvg());
                        session.setCaloriesTot(sessionRest.getCaloriesTot());
                        session.setHeartrateMin(sessionRest.getHeartrateMin());
                        session.setHeartrateMax(sessionRest.getHeartrateMax());
                        session.setHeartrateAvg(sessionRest.getHeartrateAvg());
                        session.setPowerMin(sessionRest.getPowerMin());
                        session.setPowerMax(sessionRest.getPowerMax());
                        session.setPowerAvg(sessionRest.getPowerAvg());
                        session.setEnergyTot(sessionRest.getEnergyTot());
                        session.setElevationMin(sessionRest.getElevationMin());
                        session.setElevationMax(sessionRest.getElevationMax());
                        session.setElevationTot(sessionRest.getElevationTot());
                        session.setSlopeMin(sessionRest.getSlopeMin());
                        session.setSlopeMax(sessionRest.getSlopeMax());
                        session.setTemperatureAvg(sessionRest.getTemperatureAvg());
                        session.setWindPowerAvg(sessionRest.getWindPowerAvg());
                        session.setWindDirectionAvg(sessionRest.getWindDirectionAvg());
                        session.setSamplesCount(sessionRest.getSamplesCount());
                        session.setPathId(tdtProviderUtils.getPathIdByRid(sessionRest.getPathId()));
                        // ghostId holds the local ghost id, -3, or -1, as decided before the
                        // branch.
                        session.setGhostId(ghostId);
                        session.setGhostResult(sessionRest.getGhostResult());
                        session.setGroundType(sessionRest.getGroundType());
                        session.setWeatherType(sessionRest.getWeatherType());
                        // A downloaded session is never marked for deletion; every write in this
                        // method sets this to 0.
                        session.setToBeDeleted(0);
                        // syncPostExec is 1 in every executed branch, against 0 in the
                        // not-executed branch.
                        session.setSyncPostExec(1);
                        session.setPrivacy(sessionRest.getPrivacy());
                        session.setImported(sessionRest.getImported());

                        /* Inserting the New Session into the Content Provider */
                        final Uri uri = tdtProviderUtils.insertSession(session);
                        // The new row id is the last path segment of the URI returned by the
                        // insert. It must be numeric: Long.valueOf throws NumberFormatException
                        // otherwise, and the catch below turns that into a false result. The
                        // session row has to exist before the loop because each subsession stores
                        // this id.
                        sessionId = Long.valueOf(uri.getLastPathSegment());

                        /* Inserting the New Subsession Records */
                        long firstIdSub = -1;
                        long lastIdSub = -1;

                        // Subsessions are inserted in the order the server lists them. Their
                        // position field is copied as sent, not recomputed from that order.
                        for (final SessionRest.SubsessionRest subsessionRest : sessionRest.getSubsessionRests()) {
                            final Subsession subsession = new Subsession();

                            subsession.setRid(subsessionRest.getRemoteId());
                            // Every downloaded subsession is stored with user id 0 in all
                            // branches.
                            subsession.setUserId(0L);
                            // Links the child to the row just inserted; this is why the session
                            // insert comes first.
                            subsession.setSessionId(sessionId);
                            // The subsession model is resolved from its remote id to a local id,
                            // like the session's own references.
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

                            final Uri uriBis = tdtProviderUtils.insertSubsession(subsession);
                            // Parsed from the returned URI in the same way as the session id, with
                            // the same failure on a non-numeric segment.
                            final long subsessionId = Long.valueOf(uriBis.getLastPathSegment());

                            // The first inserted id is kept, and each later one overwrites
                            // lastIdSub. For example, inserts returning 40, 41 and 42 give
                            // firstIdSub 40 and lastIdSub 42. Because -1 marks "not yet set", an
                            // insert returning -1 would not be recorded as the first.
                            if (firstIdSub == -1) {
                                firstIdSub = subsessionId;
                            }
                            lastIdSub = subsessionId;
                        }

                        /* No session samples are downloaded with the heads */
                        long firstIdSam = -1;
                        // -1 at both ends marks an empty sample range, the same marker used for an
                        // empty subsession range.
                        long lastIdSam = -1;

                        // The in-memory session had no id when it was inserted. Setting it to the
                        // new row id lets updateSession target the row just created.
                        session.setId(sessionId);
                        session.setFirstIdSam(firstIdSam);
                        session.setLastIdSam(lastIdSam);
                        session.setFirstIdSub(firstIdSub);
                        session.setLastIdSub(lastIdSub);
                        // Second write of the same row. It stores the subsession and sample
                        // ranges, which are only known after the subsessions exist.
                        tdtProviderUtils.updateSession(session);

                    } else { /* LOCAL DB ENTRY FOUND */

                        // Loads the existing row so its executed flag and its real start and stop
                        // times can be compared with the remote record before anything is
                        // overwritten.
                        final Session session = tdtProviderUtils.getSession(sessionId);

                        // A local row that is not yet executed is fully replaced by the remote
                        // executed data (case 3). A local executed row goes on to the start and
                        // stop comparison.
                        if (session.getExecuted() != 1) {

                            /* =============================== *
                             * [CASE 3] (FIELD REPLACEMENT)    *
                             * =============================== */
                            Log.d(TAG, "Aggiorno la session remota (eseguita): " + sessionRest.getRemoteId());

                            /* Deleting all previous associated subsessions */
                            tdtProviderUtils.deleteSubsessionsBySessionId(sessionId);

                            /* Deleting all previous associated samples */
                            tdtProviderUtils.deleteSessionSamplesBySessionId(sessionId);

                            /* Updating the session */
                            session.setRid(sessionRest.getRemoteId());
                            // The old subsessions and samples of this row were deleted just above.
                            // The setters therefore rewrite every field, including rid and all
                            // remote-to-local references, before fresh subsessions are inserted.
                            session.setSyncTime(sessionResponse.getTimestamp());
                            session.setStartReal(sessionRest.getStartReal());
                            session.setStartScheduled(sessionRest.getStartScheduled());
                            session.setStopReal(sessionRest.getStopReal());
                            // The local row now becomes executed, as the remote record says.
                            session.setExecuted(1);
                            session.setWeightBefore(sessionRest.getWeightBefore());
                            session.setWeightAfter(sessionRest.getWeightAfter());
                            session.setEffortEstimation(sessionRest.getEffortEstimation());
                            session.setEffortReal(sessionRest.getEffortReal());
                            session.setTrainingLoad(sessionRest.getTrainingLoad());
                            session.setTrainingId(sessionRest.getTrainingId());
                            session.setTrainingCloneTime(sessionRest.getTrainingCloneTime());
                            session.setTrainingRelativeDist(sessionRest.getTrainingRelativeDist());
                            session.setSessionName(sessionRest.getSessionName());
                            // type is the decoded value, not the raw remote one.
                            session.setSessionType(type);
                            session.setSessionTarget(sessionRest.getSessionTarget());
                            session.setSessionModelId(tdtProviderUtils.getSessionModelIdByRid(sessionRest.getSessionModelId()));
                            session.setAutomatic(sessionRest.getAutomatic());
                            session.setEquipmentId(tdtProviderUtils.getEquipmentIdByRid(sessionRest.getEquipmentId()));
                            session.setTimeMoving(sessionRest.getTimeMoving());
                            session.setTimeTot(sessionRest.getTimeTot());
                            session.setDistanceTot(sessionRest.getDistanceTot());
                            session.setLatitudeMin(sessionRest.getLatitudeMin());
                            session.setLatitudeMax(sessionRest.getLatitudeMax());
                            session.setLongitudeMin(sessionRest.getLongitudeMin());
                            session.setLongitudeMax(sessionRest.getLongitudeMax());
                            session.setSpeedAvg(sessionRest.getSpeedAvg());
                            session.setSpeedMax(sessionRest.getSpeedMax());
                            session.setCadenceAvg(sessionRest.getCadenceAvg());
                            session.setTemperatureAvg(sessionRest.getTemperatureAvg());
                            session.setWindPowerAvg(sessionRest.getWindPowerAvg());
                            session.setWindDirectionAvg(sessionRest.getWindDirectionAvg());
                            session.setCaloriesTot(sessionRest.getCaloriesTot());
                            session.setHeartrateMin(sessionRest.getHeartrateMin());
                            session.setHeartrateMax(sessionRest.getHeartrateMax());
                            session.setHeartrateAvg(sessionRest.getHeartrateAvg());
                            session.setPowerMin(sessionRest.getPowerMin());
                            session.setPowerMax(sessionRest.getPowerMax());
                            session.setPowerAvg(sessionRest.getPowerAvg());
                            session.setEnergyTot(sessionRest.getEnergyTot());
                            session.setElevationMin(sessionRest.getElevationMin());
                            session.setElevationMax(sessionRest.getElevationMax());
                            session.setElevationTot(sessionRest.getElevationTot());
                            session.setSlopeMin(sessionRest.getSlopeMin());
                            session.setSlopeMax(sessionRest.getSlopeMax());
                            session.setSamplesCount(sessionRest.getSamplesCount());
                            session.setPathId(tdtProviderUtils.getPathIdByRid(sessionRest.getPathId()));
                            // The ghost reference is replaced as well, so a row that had a ghost
                            // may end up with -1 or -3 here.
                            session.setGhostId(ghostId);
                            session.setGhostResult(sessionRest.getGhostResult());
                            session.setGroundType(sessionRest.getGroundType());
                            session.setWeatherType(sessionRest.getWeatherType());
                            session.setToBeDeleted(0);
                            session.setSyncPostExec(1);
                            session.setPrivacy(sessionRest.getPrivacy());
                            session.setImported(sessionRest.getImported());

                            /* Inserting the New Subsession Records */
                            long firstIdSub = -1;
                            // The range restarts at -1 because the old subsessions were removed;
                            // the new range covers only the rows inserted below.
                            long lastIdSub = -1;

                            for (final SessionRest.SubsessionRest subsessionRest : sessionRest.getSubsessionRests()) {
                                final Subsession subsession = new Subsession();

                                subsession.setRid(subsessionRest.getRemoteId());
                                subsession.setUserId(0L);
                                // New subsessions point to the existing session id, so the row
                                // keeps its local identity through the replacement.
                                subsession.setSessionId(sessionId);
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

                                final Uri uriBis = tdtProviderUtils.insertSubsession(subsession);
                                final long subsessionId = Long.valueOf(uriBis.getLastPathSegment());

                                if (firstIdSub == -1) {
                                    firstIdSub = subsessionId;
                                }
                                lastIdSub = subsessionId;
                            }

                            /* No session samples are downloaded with the heads */
                            long firstIdSam = -1;
                            long lastIdSam = -1;

                            // Samples were deleted above and none are written here, so the sample
                            // range is reset to -1 at both ends.
                            session.setFirstIdSam(firstIdSam);
                            session.setLastIdSam(lastIdSam);
                            session.setFirstIdSub(firstIdSub);
                            session.setLastIdSub(lastIdSub);
                            // Unlike the insertion branches, setId is not called. The object came
                            // from getSession(sessionId) and is written back with the new values
                            // set on it.
                            tdtProviderUtils.updateSession(session);

                        } else {

                            /* Decide if have to replace or just update the current remote entry */
                            if (sessionRest.getStartReal() == session.getStartReal()
                                    || sessionRest.getStopReal() == session.getStopReal()) {

                                /* =============================== *
                                 * [CASE 2] (FIELD UPDATE)         *
                                 * =============================== */
                                Log.d(TAG, "Aggiorno la session locale (eseguita in remoto): " + sessionRest.getRemoteId());

                                /* Updating just the miscellaneous fields of the session */
                                session.setSyncTime(sessionResponse.getTimestamp());
                                // Case 2 is taken when the remote real start equals the local one
                                // or the remote real stop equals the local one; one match is
                                // enough. For example, local start 1000 and stop 2000 against
                                // remote 1000 and 2500 takes this branch, while remote 1100 and
                                // 2500 falls through to the whole replacement.
                                session.setStartReal(sessionRest.getStartReal());
                                session.setStartScheduled(sessionRest.getStartScheduled());
                                session.setStopReal(sessionRest.getStopReal());
                                session.setExecuted(1);
                                session.setWeightBefore(sessionRest.getWeightBefore());
                                session.setWeightAfter(sessionRest.getWeightAfter());
                                session.setEffortEstimation(sessionRest.getEffortEstimation());
                                session.setEffortReal(sessionRest.getEffortReal());
                                session.setTrainingLoad(sessionRest.getTrainingLoad());
                                // trainingId is not copied in this branch. Nor are rid, the
                                // session model, equipment, path, ghost id or samples count, so
                                // those local values stay as they were.
                                session.setTrainingCloneTime(sessionRest.getTrainingCloneTime());
                                session.setTrainingRelativeDist(sessionRest.getTrainingRelativeDist());
                                session.setSessionName(sessionRest.getSessionName());
                                // The decoded type still overwrites the local type even in this
                                // partial update.
                                session.setSessionType(type);
                                session.setSessionTarget(sessionRest.getSessionTarget());
                                session.setAutomatic(sessionRest.getAutomatic());
                                session.setTimeMoving(sessionRest.getTimeMoving());
                                session.setTimeTot(sessionRest.getTimeTot());
                                session.setDistanceTot(sessionRest.getDistanceTot());
                                session.setLatitudeMin(sessionRest.getLatitudeMin());
                                session.setLatitudeMax(sessionRest.getLatitudeMax());
                                session.setLongitudeMin(sessionRest.getLongitudeMin());
                                session.setLongitudeMax(sessionRest.getLongitudeMax());
                                session.setSpeedAvg(sessionRest.getSpeedAvg());
                                session.setSpeedMax(sessionRest.getSpeedMax());
                                session.setCadenceAvg(sessionRest.getCadenceAvg());
                                session.setTemperatureAvg(sessionRest.getTemperatureAvg());
                                session.setWindPowerAvg(sessionRest.getWindPowerAvg());
                                session.setWindDirectionAvg(sessionRest.getWindDirectionAvg());
                                session.setCaloriesTot(sessionRest.getCaloriesTot());
                                session.setHeartrateMin(sessionRest.getHeartrateMin());
                                session.setHeartrateMax(sessionRest.getHeartrateMax());
                                session.setHeartrateAvg(sessionRest.getHeartrateAvg());
                                session.setPowerMin(sessionRest.getPowerMin());
                                session.setPowerMax(sessionRest.getPowerMax());
                                session.setPowerAvg(sessionRest.getPowerAvg());
                                session.setEnergyTot(sessionRest.getEnergyTot());
                                session.setElevationMin(sessionRest.getElevationMin());
                                session.setElevationMax(sessionRest.getElevationMax());
                                session.setElevationTot(sessionRest.getElevationTot());
                                session.setSlopeMin(sessionRest.getSlopeMin());
                                session.setSlopeMax(sessionRest.getSlopeMax());
                                // Only the ghost result is refreshed; the ghost reference itself
                                // is left alone.
                                session.setGhostResult(sessionRest.getGhostResult());
                                session.setGroundType(sessionRest.getGroundType());
                                session.setWeatherType(sessionRest.getWeatherType());
                                session.setToBeDeleted(0);
                                session.setSyncPostExec(1);
                                session.setPrivacy(sessionRest.getPrivacy());
                                session.setImported(sessionRest.getImported());
                                // Only the session row changes: subsessions, samples and the
                                // stored id ranges are left untouched.
                                tdtProviderUtils.updateSession(session);

                            } else {

                                /* =============================== *
                                 * [CASE A] (WHOLE SESSION REPLACEMENT) *
                                 * =============================== */
                                Log.d(TAG, "Sostituisco la session locale (eseguita in remoto): " + sessionRest.getRemoteId());

                                /* Deleting all previous associated subsessions */
                                tdtProviderUtils.deleteSubsessionsBySessionId(sessionId);

                                /* Deleting all previous associated samples */
                                tdtProviderUtils.deleteSessionSamplesBySessionId(sessionId);

                                /* Updating the session */
                                session.setRid(sessionRest.getRemoteId());
                                // Whole replacement: the remote real start and real stop both
                                // differ from the local ones. The subsessions and samples were
                                // deleted above, and every field, references included, is
                                // rewritten as in case 3.
                                session.setSyncTime(sessionResponse.getTimestamp());
                                session.setStartReal(sessionRest.getStartReal());
                                session.setStartScheduled(sessionRest.getStartScheduled());
                                session.setStopReal(sessionRest.getStopReal());
                                session.setExecuted(1);
                                session.setWeightBefore(sessionRest.getWeightBefore());
                                session.setWeightAfter(sessionRest.getWeightAfter());
                                session.setEffortEstimation(sessionRest.getEffortEstimation());
                                session.setEffortReal(sessionRest.getEffortReal());
                                session.setTrainingLoad(sessionRest.getTrainingLoad());
                                session.setTrainingId(sessionRest.getTrainingId());
                                session.setTrainingCloneTime(sessionRest.getTrainingCloneTime());
                                session.setTrainingRelativeDist(sessionRest.getTrainingRelativeDist());
                                session.setSessionName(sessionRest.getSessionName());
                                session.setSessionType(type);
                                session.setSessionTarget(sessionRest.getSessionTarget());
                                session.setSessionModelId(tdtProviderUtils.getSessionModelIdByRid(sessionRest.getSessionModelId()));
                                session.setAutomatic(sessionRest.getAutomatic());
                                session.setEquipmentId(tdtProviderUtils.getEquipmentIdByRid(sessionRest.getEquipmentId()));
                                session.setTimeMoving(sessionRest.getTimeMoving());
                                session.setTimeTot(sessionRest.getTimeTot());
                                session.setDistanceTot(sessionRest.getDistanceTot());
                                session.setLatitudeMin(sessionRest.getLatitudeMin());
                                session.setLatitudeMax(sessionRest.getLatitudeMax());
                                session.setLongitudeMin(sessionRest.getLongitudeMin());
                                session.setLongitudeMax(sessionRest.getLongitudeMax());
                                session.setSpeedAvg(sessionRest.getSpeedAvg());
                                session.setSpeedMax(sessionRest.getSpeedMax());
                                session.setCadenceAvg(sessionRest.getCadenceAvg());
                                session.setTemperatureAvg(sessionRest.getTemperatureAvg());
                                session.setWindPowerAvg(sessionRest.getWindPowerAvg());
                                session.setWindDirectionAvg(sessionRest.getWindDirectionAvg());
                                session.setCaloriesTot(sessionRest.getCaloriesTot());
                                session.setHeartrateMin(sessionRest.getHeartrateMin());
                                session.setHeartrateMax(sessionRest.getHeartrateMax());
                                session.setHeartrateAvg(sessionRest.getHeartrateAvg());
                                session.setPowerMin(sessionRest.getPowerMin());
                                session.setPowerMax(sessionRest.getPowerMax());
                                session.setPowerAvg(sessionRest.getPowerAvg());
                                session.setEnergyTot(sessionRest.getEnergyTot());
                                session.setElevationMin(sessionRest.getElevationMin());
                                session.setElevationMax(sessionRest.getElevationMax());
                                session.setElevationTot(sessionRest.getElevationTot());
                                session.setSlopeMin(sessionRest.getSlopeMin());
                                session.setSlopeMax(sessionRest.getSlopeMax());
                                session.setSamplesCount(sessionRest.getSamplesCount());
                                session.setPathId(tdtProviderUtils.getPathIdByRid(sessionRest.getPathId()));
                                // As in case 3, the freshly computed ghost reference replaces the
                                // local one.
                                session.setGhostId(ghostId);
                                session.setGhostResult(sessionRest.getGhostResult());
                                session.setGroundType(sessionRest.getGroundType());
                                session.setWeatherType(sessionRest.getWeatherType());
                                session.setToBeDeleted(0);
                                session.setSyncPostExec(1);
                                session.setPrivacy(sessionRest.getPrivacy());
                                session.setImported(sessionRest.getImported());

                                /* Inserting the New Subsession Records */
                                long firstIdSub = -1;
                                // Same range bookkeeping as the other branches, covering only the
                                // subsessions inserted below.
                                long lastIdSub = -1;

                                for (final SessionRest.SubsessionRest subsessionRest : sessionRest.getSubsessionRests()) {
                                    final Subsession subsession = new Subsession();

                                    subsession.setRid(subsessionRest.getRemoteId());
                                    subsession.setUserId(0L);
                                    // The replacement keeps the local session id; only its child
                                    // rows are recreated.
                                    subsession.setSessionId(sessionId);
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

                                    final Uri uriBis = tdtProviderUtils.insertSubsession(subsession);
                                    final long subsessionId = Long.valueOf(uriBis.getLastPathSegment());

                                    if (firstIdSub == -1) {
                                        firstIdSub = subsessionId;
                                    }
                                    // Overwritten on every pass, so after the loop it holds the id
                                    // of the last inserted subsession.
                                    lastIdSub = subsessionId;
                                }

                                /* No session samples are downloaded with the heads */
                                long firstIdSam = -1;
                                long lastIdSam = -1;

                                session.setFirstIdSam(firstIdSam);
                                session.setLastIdSam(lastIdSam);
                                session.setFirstIdSub(firstIdSub);
                                session.setLastIdSub(lastIdSub);
                                // Stores the new field values and the new subsession and sample
                                // ranges in one update.
                                tdtProviderUtils.updateSession(session);
                            }
                        }
                    }
                } else {    /* NOT_EXECUTED */

                    /* Looking for the session in the local database */
                    sessionId = tdtProviderUtils.getSessionIdByRid(sessionRest.getRemoteId());

                    // Remote session not executed and no local row for its remote id: it is
                    // inserted with executed 0 and syncPostExec 0.
                    if (sessionId == -1) {

                        /* =============================== *
                         * [CASE 1] (FIELD INSERTION)      *
                         * =============================== */
                        Log.d(TAG, "Inserisco la session remota (non eseguita): " + sessionRest.getRemoteId());

                        /* Adding session */
                        final Session session = new Session();

                        /* Populating the session object */
                        session.setRid(sessionRest.getRemoteId());
                        session.setSyncTime(sessionResponse.getTimestamp());
                        session.setStartReal(sessionRest.getStartReal());
                        session.setStartScheduled(sessionRest.getStartScheduled());
                        session.setStopReal(sessionRest.getStopReal());
                        // Executed is 0 here, as in every write of the not-executed branch.
                        session.setExecuted(0);
                        session.setWeightBefore(sessionRest.getWeightBefore());
                        session.setWeightAfter(sessionRest.getWeightAfter());
                        session.setEffortEstimation(sessionRest.getEffortEstimation());
                        session.setEffortReal(sessionRest.getEffortReal());
                        session.setTrainingLoad(sessionRest.getTrainingLoad());
                        session.setTrainingId(sessionRest.getTrainingId());
                        session.setTrainingCloneTime(sessionRest.getTrainingCloneTime());
                        session.setTrainingRelativeDist(sessionRest.getTrainingRelativeDist());
                        session.setSessionName(sessionRest.getSessionName());
                        session.setSessionType(type);
                        session.setSessionTarget(sessionRest.getSessionTarget());
                        session.setSessionModelId(tdtProviderUtils.getSessionModelIdByRid(sessionRest.getSessionModelId()));
                        session.setAutomatic(sessionRest.getAutomatic());
                        session.setEquipmentId(tdtProviderUtils.getEquipmentIdByRid(sessionRest.getEquipmentId()));
                        session.setTimeMoving(sessionRest.getTimeMoving());
                        session.setTimeTot(sessionRest.getTimeTot());
                        session.setDistanceTot(sessionRest.getDistanceTot());
                        session.setLatitudeMin(sessionRest.getLatitudeMin());
                        session.setLatitudeMax(sessionRest.getLatitudeMax());
                        session.setLongitudeMin(sessionRest.getLongitudeMin());
                        session.setLongitudeMax(sessionRest.getLongitudeMax());
                        session.setSpeedAvg(sessionRest.getSpeedAvg());
                        session.setSpeedMax(sessionRest.getSpeedMax());
                        session.setCadenceAvg(sessionRest.getCadenceAvg());
                        session.setCaloriesTot(sessionRest.getCaloriesTot());
                        session.setHeartrateMin(sessionRest.getHeartrateMin());
                        session.setHeartrateMax(sessionRest.getHeartrateMax());
                        session.setHeartrateAvg(sessionRest.getHeartrateAvg());
                        session.setPowerMin(sessionRest.getPowerMin());
                        session.setPowerMax(sessionRest.getPowerMax());
                        session.setPowerAvg(sessionRest.getPowerAvg());
                        session.setEnergyTot(sessionRest.getEnergyTot());
                        session.setElevationMin(sessionRest.getElevationMin());
                        session.setElevationMax(sessionRest.getElevationMax());
                        session.setElevationTot(sessionRest.getElevationTot());
                        session.setSlopeMin(sessionRest.getSlopeMin());
                        session.setSlopeMax(sessionRest.getSlopeMax());
                        session.setTemperatureAvg(sessionRest.getTemperatureAvg());
                        session.setWindPowerAvg(sessionRest.getWindPowerAvg());
                        session.setWindDirectionAvg(sessionRest.getWindDirectionAvg());
                        session.setSamplesCount(sessionRest.getSamplesCount());
                        session.setPathId(tdtProviderUtils.getPathIdByRid(sessionRest.getPathId()));
                        // A not-executed session of type 6 still gets its ghost reference
                        // resolved, including the -3 marker.
                        session.setGhostId(ghostId);
                        session.setGhostResult(sessionRest.getGhostResult());
                        session.setGroundType(sessionRest.getGroundType());
                        session.setWeatherType(sessionRest.getWeatherType());
                        session.setToBeDeleted(0);
                        // syncPostExec is 0 for sessions that are not executed, unlike the 1 used
                        // in the executed branches.
                        session.setSyncPostExec(0);
                        session.setPrivacy(sessionRest.getPrivacy());
                        session.setImported(sessionRest.getImported());

                        /* Inserting the New Session into the Content Provider */
                        final Uri uri = tdtProviderUtils.insertSession(session);
                        // Same URI parsing and order as the executed insertion: the row must exist
                        // before its subsessions can reference it.
                        sessionId = Long.valueOf(uri.getLastPathSegment());

                        /* Inserting the New Subsession Records */
                        long firstIdSub = -1;
                        long lastIdSub = -1;

                        for (final SessionRest.SubsessionRest subsessionRest : sessionRest.getSubsessionRests()) {
                            final Subsession subsession = new Subsession();

                            subsession.setRid(subsessionRest.getRemoteId());
                            subsession.setUserId(0L);
                            subsession.setSessionId(sessionId);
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
                            // Only subsessions written in the not-executed branch set firstId and
                            // lastId explicitly to -1. The executed branches leave them at
                            // whatever a new Subsession holds.
                            subsession.setFirstId(-1L);
                            subsession.setLastId(-1L);

                            final Uri uriBis = tdtProviderUtils.insertSubsession(subsession);
                            final long subsessionId = Long.valueOf(uriBis.getLastPathSegment());

                            if (firstIdSub == -1) {
                                firstIdSub = subsessionId;
                            }
                            lastIdSub = subsessionId;
                        }

                        /* No session samples are downloaded with the heads */
                        long firstIdSam = -1;
                        long lastIdSam = -1;

                        // As in the executed insertion, the id is set so the follow-up update
                        // targets the row just created.
                        session.setId(sessionId);
                        session.setFirstIdSam(firstIdSam);
                        session.setLastIdSam(lastIdSam);
                        session.setFirstIdSub(firstIdSub);
                        session.setLastIdSub(lastIdSub);
                        // Writes the subsession range and the empty sample range for the new row.
                        tdtProviderUtils.updateSession(session);

                    } else { /* LOCAL DB ENTRY FOUND */

                        // Loaded so the branch can be chosen by the local executed flag.
                        final Session session = tdtProviderUtils.getSession(sessionId);

                        // A local row that is also not executed is replaced by the remote data
                        // (case 3). A locally executed row is left as it is and the remote copy is
                        // only logged, so local execution data is not overwritten by a remote
                        // session that is not executed.
                        if (session.getExecuted() != 1) {

                            /* =============================== *
                             * [CASE 3] (FIELD REPLACEMENT)    *
                             * =============================== */
                            Log.d(TAG, "Aggiorno la session remota (non eseguita): " + sessionRest.getRemoteId());

                            /* Deleting all previous associated subsessions */
                            tdtProviderUtils.deleteSubsessionsBySessionId(sessionId);

                            /* Deleting all previous associated samples */
                            tdtProviderUtils.deleteSessionSamplesBySessionId(sessionId);

                            /* Updating the session */
                            session.setRid(sessionRest.getRemoteId());
                            session.setSyncTime(sessionResponse.getTimestamp());
                            session.setStartReal(sessionRest.getStartReal());
                            session.setStartScheduled(sessionRest.getStartScheduled());
                            session.setStopReal(sessionRest.getStopReal());
                            // The row stays not executed, with syncPostExec set to 0 further down.
                            session.setExecuted(0);
                            session.setWeightBefore(sessionRest.getWeightBefore());
                            session.setWeightAfter(sessionRest.getWeightAfter());
                            session.setEffortEstimation(sessionRest.getEffortEstimation());
                            session.setEffortReal(sessionRest.getEffortReal());
                            session.setTrainingLoad(sessionRest.getTrainingLoad());
                            session.setTrainingId(sessionRest.getTrainingId());
                            session.setTrainingCloneTime(sessionRest.getTrainingCloneTime());
                            session.setTrainingRelativeDist(sessionRest.getTrainingRelativeDist());
                            session.setSessionName(sessionRest.getSessionName());
                            session.setSessionType(type);
                            session.setSessionTarget(sessionRest.getSessionTarget());
                            session.setSessionModelId(tdtProviderUtils.getSessionModelIdByRid(sessionRest.getSessionModelId()));
                            session.setAutomatic(sessionRest.getAutomatic());
                            session.setEquipmentId(tdtProviderUtils.getEquipmentIdByRid(sessionRest.getEquipmentId()));
                            session.setTimeMoving(sessionRest.getTimeMoving());
                            session.setTimeTot(sessionRest.getTimeTot());
                            session.setDistanceTot(sessionRest.getDistanceTot());
                            session.setLatitudeMin(sessionRest.getLatitudeMin());
                            session.setLatitudeMax(sessionRest.getLatitudeMax());
                            session.setLongitudeMin(sessionRest.getLongitudeMin());
                            session.setLongitudeMax(sessionRest.getLongitudeMax());
                            session.setSpeedAvg(sessionRest.getSpeedAvg());
                            session.setSpeedMax(sessionRest.getSpeedMax());
                            session.setCadenceAvg(sessionRest.getCadenceAvg());
                            session.setCaloriesTot(sessionRest.getCaloriesTot());
                            session.setHeartrateMin(sessionRest.getHeartrateMin());
                            session.setHeartrateMax(sessionRest.getHeartrateMax());
                            session.setHeartrateAvg(sessionRest.getHeartrateAvg());
                            session.setPowerMin(sessionRest.getPowerMin());
                            session.setPowerMax(sessionRest.getPowerMax());
                            session.setPowerAvg(sessionRest.getPowerAvg());
                            session.setEnergyTot(sessionRest.getEnergyTot());
                            session.setElevationMin(sessionRest.getElevationMin());
                            session.setElevationMax(sessionRest.getElevationMax());
                            session.setElevationTot(sessionRest.getElevationTot());
                            session.setSlopeMin(sessionRest.getSlopeMin());
                            session.setSlopeMax(sessionRest.getSlopeMax());
                            session.setTemperatureAvg(sessionRest.getTemperatureAvg());
                            session.setWindPowerAvg(sessionRest.getWindPowerAvg());
                            session.setWindDirectionAvg(sessionRest.getWindDirectionAvg());
                            session.setSamplesCount(sessionRest.getSamplesCount());
                            session.setPathId(tdtProviderUtils.getPathIdByRid(sessionRest.getPathId()));
                            session.setGhostId(ghostId);
                            session.setGhostResult(sessionRest.getGhostResult());
                            session.setGroundType(sessionRest.getGroundType());
                            session.setWeatherType(sessionRest.getWeatherType());
                            session.setToBeDeleted(0);
                            session.setSyncPostExec(0);
                            session.setPrivacy(sessionRest.getPrivacy());
                            session.setImported(sessionRest.getImported());

                            /* Inserting the New Subsession Records */
                            long firstIdSub = -1;
                            long lastIdSub = -1;

                            for (final SessionRest.SubsessionRest subsessionRest : sessionRest.getSubsessionRests()) {
                                final Subsession subsession = new Subsession();

                                subsession.setRid(subsessionRest.getRemoteId());
                                subsession.setUserId(0L);
                                // Fresh subsessions attach to the existing local id, so the
                                // session keeps its identity.
                                subsession.setSessionId(sessionId);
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
                                // As in the not-executed insertion, subsession firstId and lastId
                                // start at -1.
                                subsession.setFirstId(-1L);
                                subsession.setLastId(-1L);

                                final Uri uriBis = tdtProviderUtils.insertSubsession(subsession);
                                final long subsessionId = Long.valueOf(uriBis.getLastPathSegment());

                                if (firstIdSub == -1) {
                                    firstIdSub = subsessionId;
                                }
                                lastIdSub = subsessionId;
                            }

                            /* No session samples are downloaded with the heads */
                            long firstIdSam = -1;
                            long lastIdSam = -1;

                            session.setFirstIdSam(firstIdSam);
                            session.setLastIdSam(lastIdSam);
                            session.setFirstIdSub(firstIdSub);
                            session.setLastIdSub(lastIdSub);
                            // Written back without setId, like the other replacements of a row
                            // loaded by getSession.
                            tdtProviderUtils.updateSession(session);

                        } else {
                            /* =============================== *
                             * [CASE B] (SESSION IGNORED)      *
                             * =============================== */
                            Log.d(TAG, "Ignoro la session remota (eseguita in locale): " + sessionRest.getRemoteId());
                        }
                    }
                }
            }

            /* Updating the latest session synchronization timestamp */
            Log.i(TAG, "Aggiorno il timestamp di sincronizzazione delle Session con: " + sessionResponse.getTimestamp());
            // The response timestamp is saved only after every session has been handled. If
            // anything above threw, the stored value is left unchanged.
            PrefUtils.setLong(context, R.string.latest_remote_update_session, sessionResponse.getTimestamp());

            // The follow-up requests go through the SyncManager obtained from the context.
            final SyncManager syncManager = SyncManager.from(context);

            Log.e(TAG, "---> h) Synchronizing orphaned sessions...");
            // Orphaned sessions are requested first and orphaned paths second. Both are built by
            // RequestFactory and executed with null as the second argument.
            final Request requestS = RequestFactory.downloadOrphanedSession();
            syncManager.execute(requestS, null);

            Log.e(TAG, "---> i) Synchronizing orphaned paths...");
            // The return values of both execute calls are not used, so their outcome does not
            // change the result of this method.
            final Request requestP = RequestFactory.downloadOrphanedPath();
            syncManager.execute(requestP, null);

            // Reached only when the request, every session and both follow-up calls completed
            // without an exception.
            result = true;
        } catch (Exception e) {
            // On any exception both the download and the upload synchronizing flags are cleared,
            // not only the download one, and result stays false.
            PrefUtils.setBoolean(context, R.string.flag_app_is_synchronizing_dwl_key, false);
            PrefUtils.setBoolean(context, R.string.flag_app_is_synchronizing_upl_key, false);
            // The trace goes to standard error; nothing is written through Log on this path.
            e.printStackTrace();
        } finally {
            // Runs on success and on failure, releasing the client resource created at the start.
            clientResource.release();
        }

        // True only if the try block ran to its end; execute turns this into the bundle flag.
        return result;
    }
}
