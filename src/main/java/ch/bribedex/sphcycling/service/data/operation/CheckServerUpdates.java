package ch.bribedex.sphcycling.service.data.operation;

import android.content.Context;
import android.os.Bundle;

import ch.bribedex.sphcycling.Log;
import ch.bribedex.sphcycling.R;
import ch.bribedex.sphcycling.content.TDTrainerProviderUtils;
import ch.bribedex.sphcycling.io.rest.EndPoints;
import ch.bribedex.sphcycling.io.rest.api.CheckUpdatesResource;
import ch.bribedex.sphcycling.io.rest.model.CheckUpdatesResponse;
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

//*********************************************************************************
//------------------- class CheckServerUpdates -------------------------
//*********************************************************************************
public class CheckServerUpdates implements RequestService.Operation {
    //== Constants ========================

    public static final String TAG = "SPH." + CheckServerUpdates.class.getSimpleName();

    //== Parameters =======================

    private TDTrainerProviderUtils tdtProviderUtils;
    private boolean result = true;
    private Bundle bundle;

    //== Methods ==========================

    //<-- execute -->
    //On success returns a true only from the operation
    //On error a false value is returned.
    //[in]: context
    //[in]: request
    //[returns]: resultBundle
    @Override
    public Bundle execute(Context context, Request request)
            throws ConnectionException, DataException {

        // The result starts as false, so any return before the check finishes reports failure to
        // the caller.
        bundle = new Bundle();
        bundle.putBoolean("ch.bribedex.sphcycling.extra.serverUpdatesResult", false);

        //Check if synchronization is active and user is valid
        boolean isSyncActiveAndValid = SyncUtils.isSyncActiveAndValid(context, false);
        // When sync is inactive or the user is not valid, this returns before
        // signalSyncDwlOperationCompleted, so no completion is signalled for this operation.
        if (!isSyncActiveAndValid) {
            Log.e(TAG, "Synchronization procedure aborted!");
            return bundle;
        }
        Log.i(TAG, "---> Looking for all the updates on server...");

        //CHECK data updates from server
        boolean result = checkUpdates(context);

        //Set the result
        if (result) {
            // This is set only when checkUpdates ran to the end without an exception. The
            // completion signal below is sent whether or not it succeeded.
            bundle.putBoolean("ch.bribedex.sphcycling.extra.serverUpdatesResult", true);
        }

        //Signal that the download was completed
        SyncUtils.signalSyncDwlOperationCompleted(context, CheckServerUpdates.class.getSimpleName(), 1);

        //Returns the bundle
        return bundle;
    }


    //<-- checkUpdates -->
    //On success returns a true
    //On error a false value is returned.
    //[in]: context
    //[returns]: boolean
    private boolean checkUpdates(Context context) {
        //Init flags and params
        boolean result = false;

        //Create the resource reference
        ClientResource resource = new ClientResource(EndPoints.generateCheckUpdatesEndPoint(context));

        //Initiate the Challenge Response
        String username = PrefUtils.getString(context, R.string.settings_profile_account_username_key, "");
        // An empty string is the fallback when no account is stored, and the request is still sent
        // with those values.
        String password = PrefUtils.getString(context, R.string.settings_profile_account_password_key, "");

        // HTTP Basic credentials are attached to the resource, so the download call below is made
        // with them.
        ChallengeResponse challengeResponse = new ChallengeResponse(ChallengeScheme.HTTP_BASIC, username, password);
        resource.setChallengeResponse(challengeResponse);

        try {
            //Get the end point
            CheckUpdatesResource checkUpdatesResource = resource.wrap(CheckUpdatesResource.class);
            // Any exception from here on, whether network, parsing or a short list, ends in the
            // catch. Steps already done, such as deletes and queued requests, are kept.
            CheckUpdatesResponse operationData = checkUpdatesResource.download();

            //Get the operations
            int nbrOfSessionsToBeDeleted = operationData.getServerUpdates().get(0).getDeleteIDs().size();
            int nbrOfSessionsToBeAdded = operationData.getServerUpdates().get(0).getUpdateIDs().size();
            int nbrOfSessionModelsToBeDeleted = operationData.getServerUpdates().get(1).getDeleteIDs().size();
            int nbrOfSessionModelsToBeAdded = operationData.getServerUpdates().get(1).getUpdateIDs().size();
            int nbrOfSubsessionModelsToBeDeleted = operationData.getServerUpdates().get(2).getDeleteIDs().size();
            int nbrOfSubsessionModelsToBeAdded = operationData.getServerUpdates().get(2).getUpdateIDs().size();
            int nbrOfTestsToBeDeleted = operationData.getServerUpdates().get(3).getDeleteIDs().size();
            int nbrOfTestsToBeAdded = operationData.getServerUpdates().get(3).getUpdateIDs().size();
            int nbrOfPathsToBeDeleted = operationData.getServerUpdates().get(4).getDeleteIDs().size();
            int nbrOfPathsToBeAdded = operationData.getServerUpdates().get(4).getUpdateIDs().size();
            int nbrOfEquipmentToBeDeleted = operationData.getServerUpdates().get(5).getDeleteIDs().size();
            int nbrOfEquipmentToBeAdded = operationData.getServerUpdates().get(5).getUpdateIDs().size();
            int nbrOfAvatarsToBeDeleted = operationData.getServerUpdates().get(6).getDeleteIDs().size();
            int nbrOfAvatarsToBeAdded = operationData.getServerUpdates().get(6).getUpdateIDs().size();

            //Log the operations
            String message = "Updates to be download from server: " +
                    operationData.getServerUpdates().get(0).getDataType() + " | " +
                    nbrOfSessionsToBeAdded + " | " + nbrOfSessionsToBeDeleted + " | " +
                    operationData.getServerUpdates().get(1).getDataType() + " | " +
                    nbrOfSessionModelsToBeAdded + " | " + nbrOfSessionModelsToBeDeleted + " | " +
                    operationData.getServerUpdates().get(2).getDataType() + " | " +
                    nbrOfSubsessionModelsToBeAdded + " | " + nbrOfSubsessionModelsToBeDeleted + " | " +
                    operationData.getServerUpdates().get(3).getDataType() + " | " +
                    nbrOfTestsToBeAdded + " | " + nbrOfTestsToBeDeleted + " | " +
                    operationData.getServerUpdates().get(4).getDataType() + " | " +
                    nbrOfPathsToBeAdded + " | " + nbrOfPathsToBeDeleted + " | " +
                    operationData.getServerUpdates().get(5).getDataType() + " | " +
                    nbrOfEquipmentToBeAdded + " | " + nbrOfEquipmentToBeDeleted + " | " +
                    operationData.getServerUpdates().get(6).getDataType() + " | " +
                    nbrOfAvatarsToBeAdded + " | " + nbrOfAvatarsToBeDeleted;
            // For each type the log shows the data type, then the added count, then the deleted
            // count. For example, "... | 3 | 0" means three update IDs and no delete IDs.
            Log.i(TAG, message);

            //Force the synchronization of statistics for widget
            SyncManager syncManager = SyncManager.from(context);
            // The statistics request is handed to syncManager on every successful download,
            // whatever the update counts are, and before any local delete.
            synchronizeStatistics(context, syncManager);

            //Get an operations utils instance
            tdtProviderUtils = TDTrainerProviderUtils.Factory.get(context);

            //==================FIRST PART======================
            //Delete first from the DB
            if (nbrOfEquipmentToBeDeleted > 0) {
                // Deletes run in this order: equipment, tests, paths, subsession models, session
                // models, sessions. Each type sends exactly one completion signal with the same
                // label, either from its helper or from the else branch.
                deleteEquipments(context, operationData.getServerUpdates().get(5).getDeleteIDs());
            } else {
                //Signal that the delete operation was completed
                SyncUtils.signalSyncDwlOperationCompleted(context, CheckServerUpdates.class.getSimpleName() + " (delete Equipments)", 1);
            }
            // Tests use the position-3 entry. Its delete IDs are RIDs that deleteTests maps to
            // local IDs.
            if (nbrOfTestsToBeDeleted > 0) {
                deleteTests(context, operationData.getServerUpdates().get(3).getDeleteIDs());
            } else {
                //Signal that the delete operation was completed
                SyncUtils.signalSyncDwlOperationCompleted(context, CheckServerUpdates.class.getSimpleName() + " (delete Tests)", 1);
            }
            if (nbrOfPathsToBeDeleted > 0) {
                deletePaths(context, operationData.getServerUpdates().get(4).getDeleteIDs());
            } else {
                //Signal that the delete operation was completed
                SyncUtils.signalSyncDwlOperationCompleted(context, CheckServerUpdates.class.getSimpleName() + " (delete Paths)", 1);
            }
            if (nbrOfSubsessionModelsToBeDeleted > 0) {
                deleteSubsessionModels(context, operationData.getServerUpdates().get(2).getDeleteIDs());
            } else {
                //Signal that the delete operation was completed
                SyncUtils.signalSyncDwlOperationCompleted(context, CheckServerUpdates.class.getSimpleName() + " (delete Subsession Models)", 1);
            }
            if (nbrOfSessionModelsToBeDeleted > 0) {
                deleteSessionModels(context, operationData.getServerUpdates().get(1).getDeleteIDs());
            } else {
                //Signal that the delete operation was completed
                SyncUtils.signalSyncDwlOperationCompleted(context, CheckServerUpdates.class.getSimpleName() + " (delete Session Models)", 1);
            }
            // Sessions are deleted last of all types. An empty delete list still sends the
            // completion signal here.
            if (nbrOfSessionsToBeDeleted > 0) {
                deleteSessions(context, operationData.getServerUpdates().get(0).getDeleteIDs());
            } else {
                //Signal that the delete operation was completed
                SyncUtils.signalSyncDwlOperationCompleted(context, CheckServerUpdates.class.getSimpleName() + " (delete Sessions)", 1);
            }
            //Get the sync manager (for download sync)
            syncManager = SyncManager.from(context);

            //==================SECOND PART======================
            //DOWNLOAD required data from server
            //a) EQUIPMENT
            if (nbrOfEquipmentToBeAdded > 0) {
                // With update IDs present, a download of all equipment is requested, not just the
                // listed IDs. The latest_remote_update timestamp is written here only in the else
                // branch, from the response timestamp.
                synchronizeEquipments(context, syncManager, operationData.getServerUpdates().get(5));
            }
            else {
                //Update the last Equipment update timestamp
                PrefUtils.setLong(context, R.string.latest_remote_update_equipment, operationData.getTimestamp());
                //Signal that the download was completed
                SyncUtils.signalSyncDwlOperationCompleted(context, EquipmentAllDownload.class.getSimpleName(), 1);
            }

            //b) TESTS
            if (nbrOfTestsToBeAdded > 0) {
                // The skip branch signals with count 2 for tests, while most other types use 1.
                // Keep it equal to what TestAllDownload would report.
                synchronizeTests(context, syncManager, operationData.getServerUpdates().get(3));
            }
            else {
                //Update the last Test update timestamp
                PrefUtils.setLong(context, R.string.latest_remote_update_test, operationData.getTimestamp());
                //Signal that the download was completed
                SyncUtils.signalSyncDwlOperationCompleted(context, TestAllDownload.class.getSimpleName(), 2);
            }

            //d) PATHS
            if (nbrOfPathsToBeAdded > 0) {
                // Paths come from the position-4 entry, and their download also requests all
                // paths.
                synchronizePaths(context, syncManager, operationData.getServerUpdates().get(4));
            }
            else {
                //Update the last Path update timestamp
                PrefUtils.setLong(context, R.string.latest_remote_update_path, operationData.getTimestamp());
                //Signal that the download was completed
                SyncUtils.signalSyncDwlOperationCompleted(context, PathAllDownload.class.getSimpleName(), 1);
            }

            //e) SUBSESSIONMODELS
            if (nbrOfSubsessionModelsToBeAdded > 0) {
                // When there is nothing to add, the response timestamp is stored and the
                // SubsessionModelAllDownload completion is signalled in its place.
                synchronizeSubsessionModels(context, syncManager, operationData.getServerUpdates().get(2));
            }
            else {
                //Update the last Subsession Model update timestamp
                PrefUtils.setLong(context, R.string.latest_remote_update_subsessionmodel, operationData.getTimestamp());
                //Signal that the download was completed
                SyncUtils.signalSyncDwlOperationCompleted(context, SubsessionModelAllDownload.class.getSimpleName(), 1);
            }

            //f) SESSIONMODELS
            if (nbrOfSessionModelsToBeAdded > 0) {
                // Session models use the position-1 entry. The skip branch signals with count 1.
                synchronizeSessionModels(context, syncManager, operationData.getServerUpdates().get(1));
            }
            else {
                //Update the last Session Model update timestamp
                PrefUtils.setLong(context, R.string.latest_remote_update_sessionmodel, operationData.getTimestamp());
                //Signal that the download was completed
                SyncUtils.signalSyncDwlOperationCompleted(context, SessionModelAllDownload.class.getSimpleName(), 1);
            }

            //g) SESSIONS
            if (nbrOfSessionsToBeAdded > 0) {
                //We just download the Session model and not associated Laps, Ranges, etc.
                synchronizeSessions(context, syncManager, operationData.getServerUpdates().get(0));
            }
            else {
                //Update the last Session update timestamp
                PrefUtils.setLong(context, R.string.latest_remote_update_session, operationData.getTimestamp());
                //Signal that the download was completed
                SyncUtils.signalSyncDwlOperationCompleted(context, SessionAllJustHeadsDownload.class.getSimpleName(), 3);
            }

            //j) AVATAR
            if (nbrOfAvatarsToBeAdded > 0) {
                //Set the "avatar_changed" flag to FALSE
                PrefUtils.setBoolean(context, R.string.settings_profile_avatar_changed_key, false);
                //Get the avatar
                synchronizeAvatar(context, SyncManager.from(context), operationData.getServerUpdates().get(3));
            }

            //--- sync successfully terminated ! ---
            result = true;

        } catch (Exception ex) {
            //Reset the flag for current sync cycle
            PrefUtils.setBoolean(context, R.string.flag_app_is_synchronizing_dwl_key, false);
            // On any failure both the download and the upload sync flags are cleared, so neither
            // cycle stays marked as running.
            PrefUtils.setBoolean(context, R.string.flag_app_is_synchronizing_upl_key, false);
            ex.printStackTrace();

            // A false result leaves the bundle value false. execute still sends its own completion
            // signal.
            result = false;
        } finally {
            resource.release();
        }

        return result;
    }


    //<-- synchronizeEquipments -->
    //Requests DM to DL all Equipments
    //[in]: syncManager
    //[returns]: void
    private void synchronizeEquipments(Context context, SyncManager syncManager, CheckUpdatesResponse.ServerUpdates dataEquipmentOp) {
        Log.e(TAG, "---> a) Synchronizing equipments...");

        Request requestEquipment = RequestFactory.downloadAllEquipment();
        syncManager.execute(requestEquipment, null);
    }


    //<-- synchronizeTests -->
    //Requests DM to DL all Tests
    //[in]: syncManager
    //[returns]: void
    private void synchronizeTests(Context context, SyncManager syncManager, CheckUpdatesResponse.ServerUpdates dataTestOp) {
        Log.e(TAG, "---> b) Synchronizing tests...");

        Request requestTest = RequestFactory.downloadAllTest();
        syncManager.execute(requestTest, null);
    }


    //<-- synchronizePaths -->
    //Requests DM to DL all Paths
    //[in]: syncManager
    //[returns]: void
    private void synchronizePaths(Context context, SyncManager syncManager, CheckUpdatesResponse.ServerUpdates dataPathOp) {
        Log.e(TAG, "---> d) Synchronizing paths...");

        Request requestPath = RequestFactory.downloadAllPath();
        syncManager.execute(requestPath, null);
    }


    //<-- synchronizeSubsessionModels -->
    //Requests DM to DL all Subsession Models
    //[in]: syncManager
    //[returns]: void
    private void synchronizeSubsessionModels(Context context, SyncManager syncManager, CheckUpdatesResponse.ServerUpdates dataSubessionModelOp) {
        Log.e(TAG, "---> e) Synchronizing subsessionModels...");

        Request requestSubsession = RequestFactory.downloadAllSubsessionModel();
        syncManager.execute(requestSubsession, null);
    }


    //<-- synchronizeSessionModels -->
    //Requests DM to DL all Session Models
    //[in]: syncManager
    //[returns]: void
    private void synchronizeSessionModels(Context context, SyncManager syncManager, CheckUpdatesResponse.ServerUpdates dataSessionModelOp) {
        Log.e(TAG, "---> f) Synchronizing sessionModels...");

        Request requestSession = RequestFactory.downloadAllSessionModel();
        syncManager.execute(requestSession, null);
    }


    //<-- synchronizeSessions -->
    //Requests DM to DL all Sessions
    //[in]: syncManager
    //[returns]: void
    private void synchronizeSessions(Context context, SyncManager syncManager, CheckUpdatesResponse.ServerUpdates dataSessionOp) {
        Log.e(TAG, "---> g) Synchronizing sessions...");

        Request requestSession = RequestFactory.downloadAllSession();
        syncManager.execute(requestSession, null);
    }


    //<-- synchronizeAvatar -->
    //Requests DM to DL the Avatar
    //[in]: syncManager
    //[returns]: void
    private void synchronizeAvatar(Context context, SyncManager syncManager, CheckUpdatesResponse.ServerUpdates dataAvatarOp) {
        Log.e(TAG, "---> j) Synchronizing avatar...");

        Request requestAvatar = RequestFactory.avatarDownload();
        syncManager.execute(requestAvatar, null);
    }


    //<-- synchronizeStatistics -->
    //Requests DM to DL the statistics
    //[in]: syncManager
    //[returns]: void
    private void synchronizeStatistics(Context context, SyncManager syncManager) {
        Log.e(TAG, "---> k) Synchronizing statistics for widget...");

        Request requestStatistics = RequestFactory.statisticDownload();
        syncManager.execute(requestStatistics, null);
    }


    //<-- deleteEquipments -->
    //Delete the equipments from the local DB that were deleted from server
    //[in]: context
    //[in]: A list of RIDs of the Equipment to be deleted
    //[returns]: void
    private void deleteEquipments(Context context, List<Long> idsToBeDeleted) {
        //The list already contains RIDs
        for (long equipmentRid : idsToBeDeleted) {
            // A RID of 0 is skipped and never looked up.
            if (equipmentRid != 0) {
                //Get the associated ID of with that RID
                long equipmentId = tdtProviderUtils.getEquipmentIdByRid(equipmentRid);
                // A non-positive ID means no local row matches the RID, so nothing is removed.
                if (equipmentId > 0) {
                    // Equipment is removed in one call, without the mark-then-execute pair used
                    // for the other types.
                    tdtProviderUtils.removeEquipment(equipmentId);
                }
            }
        }

        //Signal that the download was completed
        SyncUtils.signalSyncDwlOperationCompleted(context, CheckServerUpdates.class.getSimpleName() + " (delete Equipments)", 1);
    }


    //<-- deleteTests -->
    //Delete the tests from the local DB that were deleted from server
    //[in]: context
    //[in]: A list of RIDs of the Tests to be deleted
    //[returns]: void
    private void deleteTests(Context context, List<Long> idsToBeDeleted) {
        //The list already contains RIDs
        for (long testRid : idsToBeDeleted) {
            if (testRid != 0) {
                //Get the associated ID of with that RID
                long testId = tdtProviderUtils.getTestIdByRid(testRid);
                if (testId > 0) {
                    //Mark first for delete
                    tdtProviderUtils.markForDeleteTest(testId);
                    // The delete runs only after the row has been marked. The order is mark, then
                    // execute, for every type except equipment.
                    tdtProviderUtils.executeDeleteTest(testId);
                }
            }
        }

        //Signal that the download was completed
        SyncUtils.signalSyncDwlOperationCompleted(context, CheckServerUpdates.class.getSimpleName() + " (delete Tests)", 1);
    }


    //<-- deletePaths -->
    //Delete the paths from the local DB that were deleted from server
    //[in]: context
    //[in]: A list of RIDs of the Paths to be deleted
    //[returns]: void
    private void deletePaths(Context context, List<Long> idsToBeDeleted) {
        //The list already contains RIDs
        for (long pathRid : idsToBeDeleted) {
            if (pathRid != 0) {
                //Get the associated ID of with that RID
                long pathId = tdtProviderUtils.getPathIdByRid(pathRid);
                if (pathId > 0) {
                    //Mark first for delete
                    tdtProviderUtils.markForDeletePath(pathId);
                    // The completion signal below is sent even when no RID in the list matched a
                    // local path.
                    tdtProviderUtils.executeDeletePath(pathId);
                }
            }
        }

        //Signal that the download was completed
        SyncUtils.signalSyncDwlOperationCompleted(context, CheckServerUpdates.class.getSimpleName() + " (delete Paths)", 1);
    }


    //<-- deleteSubsessionModels -->
    //Delete the subsession models from the local DB that were deleted from server
    //[in]: context
    //[in]: A list of RIDs of the SubsessionModels to be deleted
    //[returns]: void
    private void deleteSubsessionModels(Context context, List<Long> idsToBeDeleted) {
        //The list already contains RIDs
        for (long subsessionModelRid : idsToBeDeleted) {
            if (subsessionModelRid != 0) {
                //Get the associated ID of with that RID
                long subsessionModelId = tdtProviderUtils.getSubsessionModelIdByRid(subsessionModelRid);
                if (subsessionModelId > 0) {
                    //Mark first for delete
                    tdtProviderUtils.markForDeleteSubsessionModel(subsessionModelId);
                    // Duplicate RIDs in the list lead to a second lookup. Whether a row is deleted
                    // again depends on what the lookup returns after the first delete.
                    tdtProviderUtils.executeDeleteSubsessionModel(subsessionModelId);
                }
            }
        }

        //Signal that the download was completed
        SyncUtils.signalSyncDwlOperationCompleted(context, CheckServerUpdates.class.getSimpleName() + " (delete Subsession Models)", 1);
    }


    //<-- deleteSessionModels -->
    //Delete the session models from the local DB that were deleted from server
    //[in]: context
    //[in]: A list of RIDs of the SessionModels to be deleted
    //[returns]: void
    private void deleteSessionModels(Context context, List<Long> idsToBeDeleted) {
        //The list already contains RIDs
        for (long sessionModelRid : idsToBeDeleted) {
            if (sessionModelRid != 0) {
                //Get the associated ID of with that RID
                long sessionModelId = tdtProviderUtils.getSessionModelIdByRid(sessionModelRid);
                if (sessionModelId > 0) {
                    //Mark first for delete
                    tdtProviderUtils.markForDeleteSessionModel(sessionModelId);
                    // Session models are deleted before sessions, because deleteSessionModels is
                    // called first in checkUpdates.
                    tdtProviderUtils.executeDeleteSessionModel(sessionModelId);
                }
            }
        }

        //Signal that the download was completed
        SyncUtils.signalSyncDwlOperationCompleted(context, CheckServerUpdates.class.getSimpleName() + " (delete Session Models)", 1);
    }


    //<-- deleteSessions -->
    //Delete the sessions from the local DB that were deleted from server
    //[in]: context
    //[in]: A list of RIDs of the Sessions to be deleted
    //[returns]: void
    private void deleteSessions(Context context, List<Long> idsToBeDeleted) {
        //The list already contains RIDs
        for (long sessionRid : idsToBeDeleted) {
            if (sessionRid != 0) {
                //Get the associated ID of with that RID
                long sessionId = tdtProviderUtils.getSessionIdByRid(sessionRid);
                if (sessionId > 0) {
                    //Mark first for delete
                    tdtProviderUtils.markForDeleteSession(sessionId);
                    // Each matched session is marked and then deleted. One completion signal
                    // follows the loop, however many sessions matched.
                    tdtProviderUtils.executeDeleteSession(sessionId);
                }
            }
        }

        //Signal that the download was completed
        SyncUtils.signalSyncDwlOperationCompleted(context, CheckServerUpdates.class.getSimpleName() + " (delete Sessions)", 1);
    }
}
