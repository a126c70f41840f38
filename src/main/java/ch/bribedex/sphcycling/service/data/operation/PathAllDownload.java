/*
 * Downloads every path the server returns over a REST call with HTTP basic authentication and
 * mirrors each one into the local provider. A path whose remote id is unknown locally is inserted,
 * and one that already exists has its fields overwritten and its points replaced. execute runs the
 * sync validity check, then sets tdtProviderUtils, which downloadAllPath relies on, so
 * downloadAllPath must run after execute has set it. In both branches the points are inserted in
 * the order the server lists them, and the local ids of the first and last inserted point are
 * written back onto the path. After the loop finishes, the server timestamp is stored as the
 * latest path update. Any exception clears both synchronizing flags and makes the result false.
 */
package ch.bribedex.sphcycling.service.data.operation;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import ch.bribedex.sphcycling.Log;
import ch.bribedex.sphcycling.R;
import ch.bribedex.sphcycling.content.Path;
import ch.bribedex.sphcycling.content.PathPoint;
import ch.bribedex.sphcycling.content.TDTrainerProviderUtils;
import ch.bribedex.sphcycling.io.rest.EndPoints;
import ch.bribedex.sphcycling.io.rest.api.PathResource;
import ch.bribedex.sphcycling.io.rest.model.PathResponse;
import ch.bribedex.sphcycling.io.rest.model.PathRest;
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

public class PathAllDownload implements RequestService.Operation {

    /**
     * Log tag built from the simple class name, so it reads "SPH.PathAllDownload".
     */
    public static final String TAG = "SPH." + PathAllDownload.class.getSimpleName();

    /**
     * Result bundle, recreated on every execute call and handed back to the request service.
     */
    private Bundle bundle;

    /**
     * Provider helper, assigned in execute after the sync check passes and used for every lookup,
     * insert and update in downloadAllPath.
     */
    private TDTrainerProviderUtils tdtProviderUtils;

    @Override
    public Bundle execute(Context context, Request request) throws ConnectionException, DataException {

        this.bundle = new Bundle();
        // The flag starts false so that the early return after a failed check, and any failed
        // download, both report failure.
        this.bundle.putBoolean("ch.bribedex.sphcycling.extra.pathDownloadResult", false);

        // This operation passes false to the check, while the upload operation passes true.
        boolean checkResult = SyncUtils.isSyncActiveAndValid(context, false);

        if (!checkResult) {
            Log.e(TAG, "Synchronization procedure aborted!");
            return bundle;
        }

        this.tdtProviderUtils = TDTrainerProviderUtils.Factory.get(context);

        boolean downloadResult;

        Log.d(TAG, "Downloading all new paths...");

        downloadResult = downloadAllPath(context);

        // Completion is signalled with identical arguments on both outcomes, so the sync
        // coordinator learns that this step ended even when it failed; only the bundle flag tells
        // the outcomes apart.
        if (!downloadResult) {
            SyncUtils.signalSyncDwlOperationCompleted(context, PathAllDownload.class.getSimpleName(), 1);
        } else {
            SyncUtils.signalSyncDwlOperationCompleted(context, PathAllDownload.class.getSimpleName(), 1);
            this.bundle.putBoolean("ch.bribedex.sphcycling.extra.pathDownloadResult", true);
        }

        return bundle;
    }

    public boolean downloadAllPath(Context context) {

        //SET REST CLIENT
        ClientResource client = new ClientResource(EndPoints.generateDownloadAllPathEndpoint(context));

        //SET BASICHTTP AUTHENTICATION
        String usernameLogin = PrefUtils.getString(context, R.string.settings_profile_account_username_key, "");
        String passwordLogin = PrefUtils.getString(context, R.string.settings_profile_account_password_key, "");

        // The credentials come from preferences, with an empty string as the default when none are
        // stored.
        ChallengeResponse authentication = new ChallengeResponse(ChallengeScheme.HTTP_BASIC, usernameLogin, passwordLogin);
        client.setChallengeResponse(authentication);

        //EXECUTE THE SYNC PROCEDURE
        try {

            //INITIALIZE THE RESOURCE
            PathResource resource = client.wrap(PathResource.class);

            //EXECUTE DOWNLOAD OPERATION
            PathResponse response = resource.download();
            Log.d(TAG, "New path data downloaded");

            //ANALYZE RESULT
            List<PathRest> pathRests = response.getPaths();
            // Everything from here on runs inside the try, so a null list, a failed insert or an
            // unparsable id ends the whole download as a failure, and paths written before that
            // point remain in the database.
            for (PathRest pr : pathRests) {

                // Querying for local path with this remoteID
                long localPathId = tdtProviderUtils.getPathIdByRid(pr.getRemoteId());
                // -1 from getPathIdByRid means no local row carries this remote id, so the path is
                // created rather than updated.
                if (localPathId == -1) {

                    // The path doesn't exist locally, we create it
                    Log.d(TAG, "Inserisco il path remoto: " + pr.getRemoteId());

                    // Retrieving the mother session, if it exists
                    long localSessionId = tdtProviderUtils.getSessionIdByRid(pr.getSessionId());

                    //RIEMPIO L'ENTITA' DA INSERIRE NEL DB
                    Path path = new Path();
                    // The remote id is stored so that the next download finds this row through
                    // getPathIdByRid and takes the update branch instead of inserting a duplicate.
                    path.setRid(pr.getRemoteId());
                    path.setSyncTime(response.getTimestamp());                                          // The sync timestamp is the one given by Server

                    if (localSessionId != -1) {
                        path.setSessionId(localSessionId);                                                   // The mother session exists locally, so this is the correct one to write
                    } else {
                        path.setSessionId(-3);                                                               // The mother session does not exist locally, so we mark this as "orphan" with special id
                    }

                    path.setDataIns(pr.getDataIns());
                    path.setDataUpd(pr.getDataUpd());
                    path.setName(pr.getName());
                    path.setDescription(pr.getDescription());
                    path.setElevationGain(pr.getElevationGain());
                    path.setExecutionsCount(pr.getExecutionsCount());
                    path.setTimeMin(pr.getTimeMin());
                    path.setTimeAvg(pr.getTimeAvg());
                    path.setTimeMax(pr.getTimeMax());
                    path.setDistanceTot(pr.getDistanceTot());
                    path.setSpeedAvg(pr.getSpeedAvg());
                    path.setPowerAvg(pr.getPowerAvg());
                    path.setVote(pr.getVote());
                    path.setSportSourceId(pr.getSportSourceId());
                    path.setPrivacy(pr.getPrivacy());
                    path.setImported(pr.getImported());
                    // A freshly downloaded path always starts with no pending deletion.
                    path.setToBeDeleted(0);

                    //SCRIVO NEL DB MOBILE
                    Uri result = tdtProviderUtils.insertPath(path);

                    //ESTRAPOLO L'ID
                    long pathId_local = Long.valueOf(result.getLastPathSegment());
                    // -1 is the "no point yet" sentinel: the first inserted point replaces it, and
                    // if the server sends no points, both ids stay -1 and are saved that way.
                    long firstPointId = -1;
                    long lastPointId = -1;

                    //ACCEDO ALLA LISTA DEI PATH POINT DOWNLOADATI
                    for (PathRest.PathPointRest ppr : pr.getPathPointRests()) {

                        //RIEMPIO LA TABELLA PATH_POINTS
                        PathPoint pp = new PathPoint();
                        // Points reference the local path id parsed from the insert URI, not the
                        // remote one, so the path must be inserted before its points.
                        pp.setPathId(pathId_local);
                        pp.setLatitude(ppr.getLatitude());
                        pp.setLongitude(ppr.getLongitude());
                        pp.setAltitude(ppr.getAltitude());
                        pp.setPosition(ppr.getPosition());

                        //POPOLO IL DBMOBILE
                        Uri result_pp = tdtProviderUtils.insertPathPoint(pp);
                        long pathPointId_local = Long.valueOf(result_pp.getLastPathSegment());
                        // Example: if the points get local ids 501, 502 and 503, firstPointId
                        // becomes 501 on the first pass and lastPointId ends at 503.
                        if (firstPointId == -1) {
                            firstPointId = pathPointId_local;
                        }
                        lastPointId = pathPointId_local;

                    }

                    //SET FIRSTPOINT AND LASTPOINT OF PATH
                    path.setId(pathId_local);
                    // The first and last point ids only exist after the points are inserted, which
                    // is why the path is written twice: once to obtain its id, then again with
                    // those ids and its own id set for the update.
                    path.setFirstId(firstPointId);
                    path.setLastId(lastPointId);

                    //UPDATE THE PATH
                    tdtProviderUtils.updatePath(path);

                    //SYNC THE PREVIEW
                    tdtProviderUtils.pathPreviewSync(context, pathId_local);

                } else {
                    //IL PATH ESISTE

                    Log.d(TAG, "Aggiorno il path remoto: " + pr.getRemoteId());

                    //DELETE ALL PATH_POINTS CORRELATED WITH PATH WITH THIS PARTICULAR REMOTE-ID
                    tdtProviderUtils.deletePathPointsByPathId(localPathId);

                    //GET PATH WITH THIS REMOTEID
                    Path pathToUpd = tdtProviderUtils.getPath(localPathId);

                    //UPDATE VALUES OF LOCAL PATH
                    pathToUpd.setRid(pr.getRemoteId());
                    pathToUpd.setSyncTime(response.getTimestamp());                                      // The sync timestamp is the one given by Server
                    // The session is resolved the same way as on insert: the local session id if
                    // the session is known, otherwise the -3 orphan marker.
                    long updSessionId = tdtProviderUtils.getSessionIdByRid(pr.getSessionId());
                    pathToUpd.setSessionId(updSessionId != -1 ? updSessionId : -3);
                    pathToUpd.setDataIns(pr.getDataIns());
                    pathToUpd.setDataUpd(pr.getDataUpd());
                    pathToUpd.setName(pr.getName());
                    pathToUpd.setDescription(pr.getDescription());
                    pathToUpd.setElevationGain(pr.getElevationGain());
                    pathToUpd.setExecutionsCount(pr.getExecutionsCount());
                    pathToUpd.setTimeMin(pr.getTimeMin());
                    pathToUpd.setTimeAvg(pr.getTimeAvg());
                    pathToUpd.setTimeMax(pr.getTimeMax());
                    pathToUpd.setDistanceTot(pr.getDistanceTot());
                    pathToUpd.setSpeedAvg(pr.getSpeedAvg());
                    pathToUpd.setPowerAvg(pr.getPowerAvg());
                    pathToUpd.setVote(pr.getVote());
                    pathToUpd.setSportSourceId(pr.getSportSourceId());
                    pathToUpd.setPrivacy(pr.getPrivacy());
                    pathToUpd.setImported(pr.getImported());
                    // An update also clears any pending deletion mark, so a server copy always
                    // leaves the path active locally.
                    pathToUpd.setToBeDeleted(0);

                    // The sentinels are reset for this path because its old points were deleted
                    // above and the new ones receive fresh local ids.
                    long firstPointId = -1;
                    long lastPointId = -1;

                    //ACCEDO ALLA LISTA DEI PATH POINT DOWNLOADATI
                    for (PathRest.PathPointRest ppr : pr.getPathPointRests()) {

                        //RIEMPIO LA TABELLA PATH_POINTS
                        PathPoint pp = new PathPoint();
                        // New points attach to the existing local path id, which keeps references
                        // to this path intact even though its points are replaced.
                        pp.setPathId(localPathId);
                        pp.setLatitude(ppr.getLatitude());
                        pp.setLongitude(ppr.getLongitude());
                        pp.setAltitude(ppr.getAltitude());
                        pp.setPosition(ppr.getPosition());

                        //POPOLO IL DBMOBILE
                        Uri result_pp = tdtProviderUtils.insertPathPoint(pp);
                        long pathPointId_local = Long.valueOf(result_pp.getLastPathSegment());
                        if (firstPointId == -1) {
                            firstPointId = pathPointId_local;
                        }
                        lastPointId = pathPointId_local;
                    }

                    //SET PATH START/END POINTS
                    pathToUpd.setFirstId(firstPointId);
                    // If the server sends no points, both ids are stored as -1, exactly as on
                    // insert.
                    pathToUpd.setLastId(lastPointId);

                    //UPDATE THE LOCAL PATH WITH THIS REMOTE-ID
                    tdtProviderUtils.updatePath(pathToUpd);

                }
            }

            //UPDATE SYNCHRONIZATION TIMESTAMP FOR THIS TABLE ONLY
            Log.i(TAG, "Aggiorno il timestamp di sincronizzazione dei Path con: " + response.getTimestamp());
            // The timestamp is saved only after every path has been processed, so a failure
            // partway through leaves the previous value in place.
            PrefUtils.setLong(context, R.string.latest_remote_update_path, response.getTimestamp());

            // True is returned only when the request, every insert and update, and the timestamp
            // write all completed without throwing.
            return true;

        } catch (Exception e) {

            // Setting abort flags
            PrefUtils.setBoolean(context, R.string.flag_app_is_synchronizing_dwl_key, false);
            // Both the download and upload flags are cleared, so one failed download aborts the
            // whole synchronization, not just this step.
            PrefUtils.setBoolean(context, R.string.flag_app_is_synchronizing_upl_key, false);

            e.printStackTrace();
            return false;
        } finally {
            // Releasing in finally frees the client connection on success and on failure alike.
            client.release();
        }

    }

}
