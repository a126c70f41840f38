/*
 * Maps the app's content-provider tables to model objects and back, and hands server
 * synchronization requests to SyncManager. Most tables follow one pattern: a create method copies
 * one cursor row into an object and skips NULL columns; a private createContentValues overload
 * turns the object back into column values; private cursor helpers run the ContentResolver queries
 * that the list and lookup methods walk and then close. Tests, sessions, paths and both model
 * kinds are deleted in two steps: first to_be_deleted is set to 1, then an executeDelete method
 * removes the row and its dependents and rewrites references in other tables to marker values.
 * serverSync queues each kind's pending remote deletes before that kind's upload. Session samples
 * are Location objects filled through cached column indexes, and a LocationIterator reads them in
 * batches of defaultCursorBatchSize rows.
 */
package ch.bribedex.sphcycling.content;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.widget.Toast;

import ch.bribedex.sphcycling.Log;
import ch.bribedex.sphcycling.R;
import ch.bribedex.sphcycling.service.data.RequestFactory;
import ch.bribedex.sphcycling.service.data.SyncManager;
import ch.bribedex.sphcycling.stats.TrainingStatistics;
import ch.bribedex.sphcycling.util.PrefUtils;
import ch.bribedex.sphcycling.util.SystemUtils;

import com.foxykeep.datadroid.requestmanager.Request;
import com.google.protobuf.InvalidProtocolBufferException;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.NoSuchElementException;

public class TDTrainerProviderUtilsImpl implements TDTrainerProviderUtils {
	/**
	 * Log tag made of a fixed prefix and the class's simple name; every Log call in this class
	 * uses it.
	 */
	private static final String TAG = "SPH." + TDTrainerProviderUtilsImpl.class.getSimpleName();

	/**
	 * Number of session-sample rows the LocationIterator asks for in each query. A batch that
	 * comes back exactly this size tells the iterator that more rows may follow, so it queries
	 * again. The field is read each time a batch is fetched, so setDefaultCursorBatchSize affects
	 * later batches of iterators that are already open.
	 */
	private int defaultCursorBatchSize;

    /** Utility class to access Content Provider */
	private final ContentResolver contentResolver;
	/**
	 * Same bound as the literal latitude<=90000000 filter used by both getLastValidSessionSample
	 * queries.
	 */
	private static final int MAX_LATITUDE = 90000000;

	/**
	 * All reads and writes in this class go through the given resolver. Apart from the batch size,
	 * the constructor sets nothing up, so the instance is usable as soon as it is built.
	 */
	public TDTrainerProviderUtilsImpl(ContentResolver resolver) {
		this.defaultCursorBatchSize = 2000; // Default batch size
		this.contentResolver = resolver;
	}

	/**
	 * Does the full two-way sync only when SystemUtils reports a connected network. Otherwise it
	 * shows a toast, logs, and sends no request and changes no preference. The requests go to
	 * SyncManager.execute in a fixed order: app version, profile, server updates, avatar, all
	 * equipment, and then tests, paths, subsession models, session models and sessions. For each
	 * of those five kinds, one delete request per marked row comes before the bulk upload of that
	 * kind.
	 */
	public void serverSync(Context context) {
		// The manager is obtained before the connectivity check, but it is only used inside the
		// connected branch.
		SyncManager manager = SyncManager.from(context);
		if (SystemUtils.isGenericNetworkConnected(context)) {

			// Logged at error level even though this is the normal start of a sync.
			Log.e(TAG, "... executing syncro!");

			// PROPAGAZIONE LOCAL --> REMOTE
			// ------------------------------------------------------------------
			// Reset synchronization counter for upload progress bar
			PrefUtils.setInt(context, R.string.counter_synchro_upl_progress_key, 0);
			// Reset synchronization counter for download progress bar
			PrefUtils.setInt(context, R.string.counter_synchro_dwl_progress_key, 0);

			// Set the synchronization flags for download and upload
			PrefUtils.setBoolean(context, R.string.flag_app_is_synchronizing_dwl_key, true);
			// Both synchronizing flags and both progress counters are reset before any request is
			// created, so progress for this run starts from zero.
			PrefUtils.setBoolean(context, R.string.flag_app_is_synchronizing_upl_key, true);
			// Reset the forced stop of synchronization
			PrefUtils.setBoolean(context, R.string.flag_app_is_synchro_forced_stop_key, false);

			// ------------------------------------------------------------------
			// Checking all local data and check for Validity
			Request request;

			// ... 0) App Version Validity
			Log.i(TAG, "---> 0) Retrieving information regarding app version validity...");
			// The version check is queued first, ahead of every profile, equipment or training
			// request.
			request = RequestFactory.checkAppVersion();
			manager.execute(request, null);

			// ... 1) Profile
			if (PrefUtils.getBoolean(context, R.string.settings_profile_user_changed_key, false)) {
				// The profile upload is queued only when the profile-changed preference is true
				// (default false). The download below is queued either way, after the upload when
				// there is one.
				Log.i(TAG, "---> 1a) Checking for local Profile data to upload...");
				request = RequestFactory.profileUpload();
				manager.execute(request, null);
			}
			Log.i(TAG, "---> 1b) Checking for local Profile data to download...");
			request = RequestFactory.profileDownload();
			// partOfFlow=true marks this download as a step of the full sync; profileSync sends
			// the same request with false.
			request.put("partOfFlow", true);
			manager.execute(request, null);

			// ... 3) Info regarding server updates
			Log.i(TAG, "---> 3) Checking for generic remote updates on server...");
			// Sent on every connected run, with no condition.
			request = RequestFactory.checkServerUpdates();
			manager.execute(request, null);

			// ... 4) Avatar
			Log.i(TAG, "---> 4) Checking for local Avatar data to upload...");
			// The avatar upload goes out only when the avatar-changed preference is true. The log
			// line above is written either way.
			if (PrefUtils.getBoolean(context, R.string.settings_profile_avatar_changed_key, false)) {
				request = RequestFactory.avatarUpload();
				manager.execute(request, null);
			}

			// ... 5) Local Equipment
			Log.i(TAG, "---> 5) Checking for local Equipments to upload...");
			// All equipment goes out as one request. Equipment has no per-row delete step here,
			// unlike the five kinds that follow.
			request = RequestFactory.uploadAllEquipment();
			manager.execute(request, null);

			// ... 6) Tests that need to be deleted remotely
			Log.i(TAG, "---> 6) Checking for local Tests to delete...");
			// Mode 4 returns the ids of tests with to_be_deleted=1, sorted by _id. Each one gets
			// its own delete request, and all of them are queued before the bulk test upload.
			List<Long> tests2delete = getAllTestIDs(4, "_id");
			for (long testIdxToDelete : tests2delete) {
				Log.i(TAG, "Deleting local Test: " + testIdxToDelete + "...");
				// Each delete request carries the local _id of one marked test.
				request = RequestFactory.deleteSingleTest(testIdxToDelete);
				manager.execute(request, null);
			}

			// ... 7) Local Tests
			Log.i(TAG, "---> 7) Checking for local Tests to upload...");
			// Queued after all test deletes, so the deletes go to the manager first.
			request = RequestFactory.uploadAllTest();
			manager.execute(request, null);

			// ... 9) Paths that need to be deleted remotely
			Log.i(TAG, "---> 9) Checking for local Paths to delete...");
			// Same mode 4 selection for paths: every path with to_be_deleted=1 gets its own delete
			// request, in _id order.
			List<Long> paths2delete = getAllPathIDs(4, "_id");
			for (long pathIdxToDelete : paths2delete) {
				Log.i(TAG, "Deleting local Path: " + pathIdxToDelete + "...");
				request = RequestFactory.deleteSinglePath(pathIdxToDelete);
				manager.execute(request, null);
			}

			// ... 10) Local Paths
			Log.i(TAG, "---> 10) Checking for local Paths to upload...");
			// The path upload follows the path deletes, keeping the delete-then-upload order used
			// for tests.
			request = RequestFactory.uploadAllPath();
			manager.execute(request, null);

			// ... 11) SubsessionModel that need to be deleted remotely
			Log.i(TAG, "---> 11) Checking for local SubsessionModels to delete...");
			// Subsession models marked for deletion, in _id order, each get their own delete
			// request.
			List<Long> subsessionModels2delete = getAllSubsessionModelIDs(4, "_id");
			for (long subsessionModelIdxToDelete : subsessionModels2delete) {
				Log.i(TAG, "Deleting local SubsessionModel: " + subsessionModelIdxToDelete + "...");
				request = RequestFactory.deleteSingleSubsessionModel(subsessionModelIdxToDelete);
				manager.execute(request, null);
			}

			// ... 12) Local SubsessionModels
			Log.i(TAG, "---> 12) Checking for local SubsessionModels to upload...");
			// Bulk upload of subsession models, queued after their deletes.
			request = RequestFactory.uploadAllSubsessionModel();
			manager.execute(request, null);

			// ... 13) SessionModel that need to be deleted remotely
			Log.i(TAG, "---> 13) Checking for local SessionModels to delete...");
			// Session models marked for deletion, in _id order, each get their own delete request.
			List<Long> sessionModels2delete = getAllSessionModelIDs(4, "_id");
			for (long sessionModelIdxToDelete : sessionModels2delete) {
				Log.i(TAG, "Deleting local SessionModel: " + sessionModelIdxToDelete + "...");
				request = RequestFactory.deleteSingleSessionModel(sessionModelIdxToDelete);
				manager.execute(request, null);
			}

			// ... 14) Local SessionModels
			Log.i(TAG, "---> 14) Checking for local SessionModels to upload...");
			// Bulk upload of session models, queued after their deletes.
			request = RequestFactory.uploadAllSessionModel();
			manager.execute(request, null);

			// ... 15) Sessions that need to be deleted remotely
			Log.i(TAG, "---> 15) Checking for local Sessions to delete...");
			// Sessions marked for deletion are queued last among the delete passes, in _id order.
			List<Long> sessions2delete = getAllSessionIDs(4, "_id");
			for (long sessionIdxToDelete : sessions2delete) {
				Log.i(TAG, "Deleting local Session: " + sessionIdxToDelete + "...");
				request = RequestFactory.deleteSingleSession(sessionIdxToDelete);
				manager.execute(request, null);
			}

			// ... 16) Local Sessions
			Log.i(TAG, "---> 16) Checking for local Sessions to upload...");
			// The session upload is the final request of the run.
			request = RequestFactory.uploadAllSession();
			manager.execute(request, null);

		} else {
			// make a popup
			Toast.makeText(context, context.getString(R.string.settings_sync_unavail), Toast.LENGTH_SHORT).show();

			// No request is built on this path, so the synchronizing flags and counters keep
			// whatever values they had before.
			Log.e(TAG, "No connection available for communication with server. Sync aborted!");
		}

	}

	/**
	 * Queues only the profile download, with partOfFlow=false so it can be told apart from the
	 * copy queued inside serverSync. There is no connectivity check here, unlike serverSync.
	 */
	public void profileSync(Context context) {
		Log.i(TAG, "---> Downloading updated profile data from server...");

		SyncManager manager = SyncManager.from(context);
		Request request;
		request = RequestFactory.profileDownload();
		request.put("partOfFlow", false);
		manager.execute(request, null);
	}

	/**
	 * Queues a single statistics download with no parameters and no connectivity check.
	 */
	public void widgetSync(Context context) {
		Log.i(TAG, "---> Updating widget statistics from server...");

		SyncManager manager = SyncManager.from(context);
		Request request;
		request = RequestFactory.statisticDownload();
		manager.execute(request, null);
	}

	/**
	 * Copies every argument into the request under its own key (state, lat, lon, hr, speed, power,
	 * cadence, distance, time_tot, altitude, speed_avg). Values are stored as given, with no range
	 * or unit checks on this side. The key names are the contract with whatever reads the request,
	 * so renaming one here changes what is sent.
	 */
	public void lastPositionSync(Context context, boolean state, double latitude, double longitude, int hr, float speed,
			float power, int cadence, float distance, int time_tot, int altitude, float speed_avg) {
		Log.i(TAG, "---> Propagating last known position to server...");

		SyncManager manager = SyncManager.from(context);
		Request request;
		// The factory method name is used as it stands.
		request = RequestFactory.lastPostitionUpload();

		request.put("state", state);
		request.put("lat", latitude);
		request.put("lon", longitude);
		request.put("hr", hr);
		request.put("speed", speed);
		request.put("power", power);
		request.put("cadence", cadence);
		request.put("distance", distance);
		request.put("time_tot", time_tot);
		request.put("altitude", altitude);
		request.put("speed_avg", speed_avg);

		manager.execute(request, null);
	}

	/**
	 * Queues a single-session download. This side adds no parameters and names no session.
	 */
	public void completeSessionHeadSync(Context context) {
		Log.i(TAG, "---> Retrieving complete information for incomplete session...");

		SyncManager manager = SyncManager.from(context);
		Request request;

		request = RequestFactory.downloadSingleSession();
		manager.execute(request, null);

	}

	/**
	 * Queues a weather forecast download with no parameters; the results presumably land in the
	 * weather forecast table read further down.
	 */
	public void weatherForecastSync(Context context) {
		Log.i(TAG, "---> Retrieving information for weather conditions...");

		SyncManager manager = SyncManager.from(context);
		Request request;

		request = RequestFactory.downloadWeatherForecast();
		manager.execute(request, null);

	}

	/**
	 * The only sync helper that returns its Request: the caller gets the same object that was
	 * passed to SyncManager.execute.
	 */
	public Request checkAppVersionSync(Context context) {
		Log.i(TAG, "---> Retrieving information regarding app version validity...");

		SyncManager manager = SyncManager.from(context);
		Request request;

		request = RequestFactory.checkAppVersion();
		manager.execute(request, null);

		return request;
	}

	/**
	 * The id is stored under the key pathId exactly as given. The parameter name marks it as the
	 * remote id, which getPathRid gives for a local path.
	 */
	public void pathPreviewSync(Context context, long pathRemoteId) {
		Log.i(TAG, "---> Retrieving image for path preview...");

		SyncManager manager = SyncManager.from(context);
		Request request;

		request = RequestFactory.downloadPathPreview();
		request.put("pathId", pathRemoteId);

		manager.execute(request, null);

	}

	/**
	 * The id is stored under sessionId exactly as given. Per the parameter name it is the remote
	 * id, which getSessionRid gives for a local session.
	 */
	public void sessionPreviewSync(Context context, long sessionRemoteId) {
		Log.i(TAG, "---> Retrieving image for session preview...");

		SyncManager manager = SyncManager.from(context);
		Request request;

		request = RequestFactory.downloadSessionPreview();
		request.put("sessionId", sessionRemoteId);

		manager.execute(request, null);

	}

	/**
	 * Queues a website-email request with no parameters and no connectivity check.
	 */
	public void websiteEmailSync(Context context) {
		Log.i(TAG, "---> Requesting an email containing the website...");

		SyncManager manager = SyncManager.from(context);
		Request request;

		request = RequestFactory.uploadWebsiteEmailRequest();
		manager.execute(request, null);

	}

	/**
	 * The object type, remote id and destination address go straight to RequestFactory; none of
	 * them is checked here.
	 */
	public void shareObjectSync(Context context, int objType, long sharedRid, String mailDest) {
		// call the Service for sharing the desired object
		Log.i(TAG, "---> Requesting a sharing...");
		SyncManager manager = SyncManager.from(context);
		Request request;

		request = RequestFactory.uploadObjectSharingRequest(objType, sharedRid, mailDest);
		manager.execute(request, null);

	}

	
	/**
	 * Given a {@link Cursor} holding the request from a database query, create
	 * and populate a {@link Test} object and return it.
	 */
	public Test createTest(Cursor cursor) {
		// Extract all the columns
		int _idInd = cursor.getColumnIndexOrThrow("_id");
		// getColumnIndexOrThrow makes every one of these columns required. A cursor with a
		// narrower projection, such as the one from loadTestsCursor or the _id-only cursors in the
		// ID queries, makes this throw IllegalArgumentException.
		int ridInd = cursor.getColumnIndexOrThrow("rid");
		int synctimeInd = cursor.getColumnIndexOrThrow("synctime");
		int samplesCountInd = cursor.getColumnIndexOrThrow("samples_count");
		int samplesDurationInd = cursor.getColumnIndexOrThrow("samples_duration");
		int samplesIncrementInd = cursor.getColumnIndexOrThrow("samples_increment");
		int testTypeIDInd = cursor.getColumnIndexOrThrow("test_type_id_fk");
		int testModeInd = cursor.getColumnIndexOrThrow("test_mode");
		int startTimeIDInd = cursor.getColumnIndexOrThrow("start_timestamp");
		int stopTimeIDInd = cursor.getColumnIndexOrThrow("stop_timestamp");
		int samplesOffsetInd = cursor.getColumnIndexOrThrow("samples_offset");
		int createTimeIDInd = cursor.getColumnIndexOrThrow("create_timestamp");
		int pauseDurationInd = cursor.getColumnIndexOrThrow("pause_duration");
		int testLocationInd = cursor.getColumnIndexOrThrow("test_location");
		int equipmentIDInd = cursor.getColumnIndexOrThrow("equipment_id");
		int readonlyInd = cursor.getColumnIndexOrThrow("readonly");
		int toBeDeletedInd = cursor.getColumnIndexOrThrow("to_be_deleted");
		int firstIDInd = cursor.getColumnIndexOrThrow("first_id");
		int lastIDInd = cursor.getColumnIndexOrThrow("last_id");

		// Create a new object to use as the container for all result data
		Test test = new Test();

		// Read the results into the response object
		if (!cursor.isNull(_idInd)) {
			// Each column is copied only when it is not NULL, so a NULL column leaves whatever
			// value the Test constructor set.
			test.setId(cursor.getLong(_idInd));
		}
		if (!cursor.isNull(ridInd)) {
			test.setRid(cursor.getLong(ridInd));
		}
		if (!cursor.isNull(synctimeInd)) {
			test.setSynctime(cursor.getLong(synctimeInd));
		}
		if (!cursor.isNull(samplesCountInd)) {
			test.setSamplesCount(cursor.getInt(samplesCountInd));
		}
		if (!cursor.isNull(samplesDurationInd)) {
			test.setSamplesDuration(cursor.getInt(samplesDurationInd));
		}
		if (!cursor.isNull(samplesIncrementInd)) {
			test.setSamplesIncrement(cursor.getFloat(samplesIncrementInd));
		}
		if (!cursor.isNull(testTypeIDInd)) {
			// test_type_id_fk, test_mode and test_location are cast to byte, so a stored value
			// outside -128..127 wraps. For example, 200 becomes -56.
			test.setTestType((byte) cursor.getInt(testTypeIDInd));
		}
		if (!cursor.isNull(testModeInd)) {
			test.setTestMode((byte) cursor.getInt(testModeInd));
		}
		if (!cursor.isNull(startTimeIDInd)) {
			test.setStartTimestamp(cursor.getLong(startTimeIDInd));
		}
		if (!cursor.isNull(stopTimeIDInd)) {
			test.setStopTimestamp(cursor.getLong(stopTimeIDInd));
		}
		if (!cursor.isNull(samplesOffsetInd)) {
			test.setSamplesOffset(cursor.getFloat(samplesOffsetInd));
		}
		if (!cursor.isNull(createTimeIDInd)) {
			test.setCreateTimestamp(cursor.getLong(createTimeIDInd));
		}
		if (!cursor.isNull(pauseDurationInd)) {
			test.setPauseDuration(cursor.getInt(pauseDurationInd));
		}
		if (!cursor.isNull(testLocationInd)) {
			test.setTestLocation((byte) cursor.getInt(testLocationInd));
		}
		if (!cursor.isNull(equipmentIDInd)) {
			test.setEquipmentId(cursor.getLong(equipmentIDInd));
		}
		if (!cursor.isNull(readonlyInd)) {
			// readonly and to_be_deleted are kept as ints. The code elsewhere compares them with
			// 1.
			test.setReadonly(cursor.getInt(readonlyInd));
		}
		if (!cursor.isNull(toBeDeletedInd)) {
			test.setToBeDeleted(cursor.getInt(toBeDeletedInd));
		}
		if (!cursor.isNull(firstIDInd)) {
			test.setFirstId(cursor.getLong(firstIDInd));
		}
		if (!cursor.isNull(lastIDInd)) {
			test.setLastId(cursor.getLong(lastIDInd));
		}

		// The returned object is new and separate from the cursor, so it stays valid after the
		// cursor is closed.
		return test;
	}



	/*
	 * Mark all Tests for delayed delete.
	 */
	public void markForDeleteAllTests() {
		// A null selection marks every test row. Nothing is removed until executeDeleteAllTests or
		// executeDeleteTest runs.
		ContentValues values = new ContentValues();
		values.put("to_be_deleted", 1);

		contentResolver.update(TestsColumns.CONTENT_URI, values, null, null);
	}
	
	/*
	 * Actually delete all Tests that are marked for deletion.
	 */
	public void executeDeleteAllTests() {
		// set condiction: to_be_deleted=1, select _id and extract the array to
		// handle
		String[] _idProjection = new String[] { "_id" };
		// Only rows marked with to_be_deleted=1 are collected, in _id order.
		String nameSelection = "to_be_deleted=1"; // Query parameters
		Cursor cursor = contentResolver.query(TestsColumns.CONTENT_URI, _idProjection, nameSelection, null, "_id");

		if (cursor.moveToFirst()) {
			do {
				// The id is read as text and parsed. executeDeleteTest then reads the row again
				// and checks the flag once more before deleting anything.
				long testIdToDel = Long.parseLong(cursor.getString(0));
				// Delete the desired Test
				executeDeleteTest(testIdToDel);

			} while (cursor.moveToNext());
		}
		// The cursor stays open while every executeDeleteTest call runs, and is closed only after
		// the loop.
		cursor.close();
	}

	/*
	 * Mark a Test for delayed delete.
	 */
	public void markForDeleteTest(long testId) {
		// Sets the flag on one row only. An id with no row updates nothing and raises no error.
		ContentValues values = new ContentValues();
		values.put("to_be_deleted", 1);

		String selection = "_id=?";
		String[] selectionArgs = new String[] { Long.toString(testId) };

		contentResolver.update(TestsColumns.CONTENT_URI, values, selection, selectionArgs);
	}

	/* Delete given Test and corresponding samples from database */
	public void executeDeleteTest(long testId) {
		// Make sure that the Test to be deleted has flag "to_be_deleted=1"
		Test thisTest = getTest(testId);

		// Deletion happens only when the stored flag is 1. Samples are deleted first, by
		// test_id_fk, and then the test row by _id.
		if (thisTest.getToBeDeleted() == 1) {
			// Delete all corresponding samples
			contentResolver.delete(TestSamplesColumns.CONTENT_URI, "test_id_fk=?", new String[] { Long
					.toString(testId) });

			// Delete the Test itself
			contentResolver.delete(TestsColumns.CONTENT_URI, "_id=?", new String[] { Long.toString(testId) });
		}

		// Replace any previous occurrence of this Test into Equipments (type
		// Indoor)
		ContentValues values = new ContentValues();
		// The equipment reset below runs whether or not the test row was deleted: every equipment
		// whose indoor test id equals this id gets -2.
		values.put("id_test_indoor", -2L);

		String whereArgs = "id_test_indoor=?";
		String[] valArgs = new String[] { Long.toString(testId) };
		contentResolver.update(EquipmentsColumns.CONTENT_URI, values, whereArgs, valArgs);

		// Replace any previous occurrence of this Test into Equipments (type
		// Outdoor)
		ContentValues values2 = new ContentValues();
		// The outdoor reference is reset the same way. It needs its own update because it is
		// matched through a different column.
		values2.put("id_test_outdoor", -2L);

		String whereArgs2 = "id_test_outdoor=?";
		String[] valArgs2 = new String[] { Long.toString(testId) };
		contentResolver.update(EquipmentsColumns.CONTENT_URI, values2, whereArgs2, valArgs2);
	}

	/*
	 * Reset given Test (start and stop timestamps are reset to zero)
	 * and delete corresponding records from database.
	 */
	public void resetTest(long testId) {
		// getTest returns null for a negative id or a missing row, and in that case the method
		// returns without changing anything.
		Test thisTest = getTest(testId);
		

		if (thisTest == null) {
			return;
		}

		// Reset Test attributes
		thisTest.setStartTimestamp(0L);
		// The timestamps are reset to 0, while first_id and last_id are reset to -1.
		thisTest.setStopTimestamp(0L);
		thisTest.setFirstId(-1L);
		thisTest.setLastId(-1L);

		// updateTest writes every column from the fetched object, so the other fields are written
		// back unchanged along with the four reset ones.
		updateTest(thisTest);
		
		// Delete all corresponding samples
		if (thisTest != null) {
			// Samples are deleted after the row update, by test_id_fk.
			deleteTestSamplesByTestId(testId);
		}
	}
	
	
	/*  
	 * Check for eventual use of this test from Equipment table.
	 * If this test is currently used for current or scheduled Equipments (indoor or outdoor, 
	 * both identified by "available=-1", "available=1", or "available=2") return FALSE 
	 * (not possible to delete), otherwise return TRUE. A negative test id returns FALSE.
	 */
	public boolean checkTestDeletionConstraints(long testId) {
		// Starts false, so a negative id falls through to the return without a query.
		boolean constraintsSatisfied = false;

		if (testId >= 0) {

			// One query covers both the indoor and the outdoor reference, with available equal to
			// -1, 1 or 2. A single matching equipment row is enough to block deletion.
			String selection = 
					"(id_test_indoor=? OR id_test_outdoor=?) AND (available=? OR available=? OR available=?)";
		
			String[] selectionArgs = { Long.toString(testId),
					Long.toString(testId),
					Integer.toString(-1),
					Integer.toString(1),
					Integer.toString(2)
			};
			// query equipments table using provided constraints
			Cursor fetchCursor = null;
			try {
				// Sorted by _id although only whether a row exists matters.
				fetchCursor = getEquipmentCursor(null, selection, selectionArgs, "_id");

				// A null cursor or an empty result both allow deletion. The finally block closes
				// the cursor even if the query path throws.
				if (fetchCursor != null && fetchCursor.moveToNext()) {
					constraintsSatisfied = false;
				}
				else {
					constraintsSatisfied = true;
				}
			}
			finally {

				if(fetchCursor != null){
					fetchCursor.close();
				}
			}
		}

		return constraintsSatisfied;
	}
	
	
	
	/*
	 * Returns all tests.
	 */
	public List<Test> getAllTests() {
		// Mode 0 matches none of the branches in the overload, so the selection stays null and
		// every test is returned.
		return getAllTests(0);
	}
	
	// 0: fetch ALL
	// 1: fetch LOCAL
	// 2: fetch REMOTE
	// 3: fetch only SYNC
	public List<Test> getAllTests(int sync_status) {
		// Independent ifs map mode 1 to rid=0, mode 2 to synctime=-1, and mode 3 to rows with a
		// nonzero rid and a synctime other than -1. Any other value, including 0, leaves the
		// selection null and returns all tests, including those marked for deletion.
		String selection = null;

		if (sync_status == 1) {
			selection = "rid=0"; // local tests
		}

		if (sync_status == 2) {
			selection = "synctime=-1";
		}
		
		if (sync_status == 3) {
			selection = "rid!=0 and synctime!=-1" ;
		}

		// Query for fetching tests log into a cursor
		Cursor fetchCursor = getTestCursor(null, selection, null, "_id");

		ArrayList<Test> tests = new ArrayList<Test>();
		if (fetchCursor != null) {
			// The list capacity is set once from the row count so that adding rows never grows it
			// again.
			tests.ensureCapacity(fetchCursor.getCount());

			// Read all the elements
			if (fetchCursor.moveToFirst()) {
				// moveToFirst guards the do/while, so an empty cursor adds nothing and an empty
				// list is returned.
				do {
					Test e = createTest(fetchCursor);
					tests.add(e);
				} while (fetchCursor.moveToNext());
			}
			// A null cursor skips this block and also gives an empty list, never null.
			fetchCursor.close();
		}

		return tests;
	}
	
	// 0: indoor
	// 1: outdoor
	public List<Test> getAllTestsByType(int testTypeId, boolean onlyWithSession) {
		// testTypeId 0 selects test_location=1 and 1 selects test_location=2. Any other id puts no
		// filter on location. With onlyWithSession, readonly=1 is either the whole selection or
		// ANDed on; for example, type 1 gives "test_location=2 AND readonly=1". Results are sorted
		// by start_timestamp rather than _id.
		String selection = null;

		if (testTypeId == 0) {
			selection = "test_location=1";
		}
		if (testTypeId == 1) {
			selection = "test_location=2";
		}
		if (onlyWithSession && selection == null) {
			selection = "readonly=1";
		} else if (onlyWithSession) {
			selection += " AND readonly=1"; 
		}
		

		// Query for fetching tests log into a cursor
		Cursor fetchCursor = getTestCursor(null, selection, null, "start_timestamp");

		ArrayList<Test> tests = new ArrayList<Test>();
		if (fetchCursor != null) {
			// The list capacity is set from the row count before the rows are read.
			tests.ensureCapacity(fetchCursor.getCount());

			// Read all the elements
			if (fetchCursor.moveToFirst()) {
				do {
					Test e = createTest(fetchCursor);
					tests.add(e);
				} while (fetchCursor.moveToNext());
			}
			fetchCursor.close();
		}

		return tests;
	}
	
	/*
	 * Returns the IDs of the tests matching the given sync status, in the
	 * given sort order.
	 */
	public List<Long> getAllTestIDs(int sync_status, String sort) {
		// 1: fetch LOCAL
		// 2: fetch REMOTE
		// 3: fetch only SYNC
		// 4: fetch only to be DELETED
		// 5: fetch only to be NOT DELETED
		String selection = null;

		// Unlike getAllTests, this is an else-if chain and it adds mode 4 (to_be_deleted=1) and
		// mode 5 (to_be_deleted!=1). Any other mode returns every id. The sort string goes to the
		// provider unchanged and may be null.
		if (sync_status == 1) {
			selection = "rid=0"; // local tests
		} else if (sync_status == 2) {
			selection = "synctime=-1";
		} else if (sync_status == 3) {
			selection = "rid!=0 and synctime!=-1";
		} else if (sync_status == 4) {
			selection = "to_be_deleted=1";
		} else if (sync_status == 5) {
			selection = "to_be_deleted!=1";
		}

		// Query for fetching tests log into a cursor
		Cursor fetchCursor = getTestCursor(new String[] { "_id" }, selection, null, sort);

		ArrayList<Long> testids = new ArrayList<Long>();
		if (fetchCursor != null) {
			testids.ensureCapacity(fetchCursor.getCount());

			// Read all the elements
			if (fetchCursor.moveToFirst()) {
				do {
					// The column index is looked up on every row. With the _id-only projection it
					// resolves to the single column.
					long _id = fetchCursor.getLong(fetchCursor.getColumnIndex("_id"));
					testids.add(_id);
				} while (fetchCursor.moveToNext());
			}
			fetchCursor.close();
		}

		return testids;
	}


	/**
	 * The public form always asks for all columns by passing a null projection to the private
	 * overload.
	 */
	@Override
	public Cursor getTestCursor(String selection, String[] selectionArgs, String sortOrder) {
		return getTestCursor(null, selection, selectionArgs, sortOrder);
	}

	/**
	 * Returns 0 for a missing test, the same value the rid=0 selections look for, so a caller
	 * cannot tell a missing test from one whose rid is 0.
	 */
	@Override
	public long getTestRid(long id) {
		Test test = getTest(id);
		if (test != null) {
			return test.getRid();
		}
		return 0;
	}

	/**
	 * A negative id returns null without a query, and so does a non-negative id with no row. Only
	 * the first row is read, and finally closes the cursor even if createTest throws.
	 */
	@Override
	public Test getTest(long testID) {
		Test test = null;
		if (testID >= 0) { // valid id
			Cursor cursor = null;
			try {
				// get Test cursor
				String selection = "_id=?";
				String[] selectionArgs = new String[] {Long.toString(testID)};
				cursor = getTestCursor(null, selection, selectionArgs, "_id");
				// get Test data
				if ((cursor != null) && cursor.moveToNext()) {
					test = createTest(cursor);
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
		return test;
	}

	/**
	 * The readonly=1 filter set first is replaced for types 0 and 1 and then appended again. For
	 * example, type 0 with justReadonly gives "test_location=1 AND readonly=1", while type 5 with
	 * justReadonly keeps plain "readonly=1". Without justReadonly, any type other than 0 or 1
	 * returns every id.
	 */
	@Override
	public List<Long> getAllTestIDsByType(int type, String sortOrder, boolean justReadonly) {
		String selection = null;
		if (justReadonly) {
			selection = "readonly=1";
		}

		if (type == 0) {
			selection = "test_location=1";
			if (justReadonly) {
				selection += " AND readonly=1";
			}
		} else if (type == 1) {
			selection = "test_location=2";
			if (justReadonly) {
				selection += " AND readonly=1";
			}
		}

		Cursor cursor = getTestCursor(new String[] {"_id"}, selection, null, sortOrder);
		ArrayList<Long> testIDs = new ArrayList<>();

		if (cursor != null) {
			testIDs.ensureCapacity(cursor.getCount());

			if (cursor.moveToFirst()) {
				do {
					long testID = cursor.getLong(cursor.getColumnIndex("_id"));
					testIDs.add(testID);
				} while (cursor.moveToNext());
			}
			cursor.close();
		}
		return testIDs;
	}

	/**
	 * Returns -1 for a negative rid or when no row matches. If several rows share the rid, the
	 * lowest _id wins because of the _id sort.
	 */
	@Override
	public long getTestIdByRid(long rid) {
		long id = -1;
		if (rid >= 0) {
			Cursor cursor = getTestCursor(new String[] {"_id"}, "rid=?", new String[] {Long.toString(rid)},
					"_id");
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
				}
				cursor.close();
			}
		}
		return id;
	}

	/**
	 * This projection leaves out columns that createTest requires (rid, synctime, stop_timestamp,
	 * create_timestamp and others), so rows from this loader cannot be passed to createTest.
	 */
	@Override
	public Loader<Cursor> loadTestsCursor(Context context) {
		String[] projection = new String[] {
			"_id",
			"test_type_id_fk", // reference to test type
			"test_mode",
			"start_timestamp",
			"samples_count",
			"samples_duration",
			"samples_offset",
			"samples_increment",
			"equipment_id",
			"readonly"
		};
		return new CursorLoader(context, TestsColumns.CONTENT_URI, projection, null, null, null);
	}

	/**
	 * An id below 0 leaves _id out of the values so that the provider assigns one. The Uri comes
	 * back from the provider as is.
	 */
	@Override
	public Uri insertTest(Test test) {
		return contentResolver.insert(TestsColumns.CONTENT_URI, createContentValues(test));
	}

	/**
	 * Matches on test.getId() and overwrites every column from the object, including
	 * to_be_deleted. An old copy of the test therefore also writes its old flag back.
	 */
	@Override
	public void updateTest(Test test) {
		contentResolver.update(
				TestsColumns.CONTENT_URI,
				createContentValues(test),
				"_id=?",
				new String[] {Long.toString(test.getId())});
	}

	/**
	 * Writes every field. _id is written only when it is non-negative, which is what lets
	 * insertTest leave id assignment to the provider.
	 */
	private ContentValues createContentValues(final Test test) {
		final ContentValues values = new ContentValues();
		if (test.getId() >= 0) {
			values.put("_id", test.getId());
		}
		values.put("rid", test.getRid());
		values.put("synctime", test.getSynctime());
		values.put("samples_count", test.getSamplesCount());
		values.put("samples_duration", test.getSamplesDuration());
		values.put("samples_increment", test.getSamplesIncrement());
		values.put("test_type_id_fk", test.getTestType());
		values.put("test_mode", test.getTestMode());
		values.put("start_timestamp", test.getStartTimestamp());
		values.put("stop_timestamp", test.getStopTimestamp());
		values.put("samples_offset", test.getSamplesOffset());
		values.put("create_timestamp", test.getCreateTimestamp());
		values.put("pause_duration", test.getPauseDuration());
		values.put("test_location", test.getTestLocation());
		values.put("equipment_id", test.getEquipmentId());
		values.put("readonly", test.getReadonly());
		values.put("to_be_deleted", test.getToBeDeleted());
		values.put("first_id", test.getFirstId());
		values.put("last_id", test.getLastId());
		return values;
	}

	/**
	 * Single point for test-table queries. The caller owns the returned cursor and must close it.
	 */
	private Cursor getTestCursor(String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		Cursor cursor = contentResolver.query(TestsColumns.CONTENT_URI, projection, selection, selectionArgs, sortOrder);
		return cursor;
	}

	/**
	 * All eight columns are required. loadTestSamplesCursor's projection lacks sample_index and
	 * sample_interval, so rows from it would make this throw.
	 */
	@Override
	public TestSample createTestSample(final Cursor cursor) {
		final int ID_COLUMN = cursor.getColumnIndexOrThrow("_id");
		final int HEARTRATE_COLUMN = cursor.getColumnIndexOrThrow("heart_rate");
		final int LACTIC_ACID_COLUMN = cursor.getColumnIndexOrThrow("lactic_acid");
		final int SAMPLE_INDEX_COLUMN = cursor.getColumnIndexOrThrow("sample_index");
		final int SAMPLE_INTERVAL_COLUMN = cursor.getColumnIndexOrThrow("sample_interval");
		final int SAMPLE_VALUE_COLUMN = cursor.getColumnIndexOrThrow("sample_value");
		final int TEST_ID_FK_COLUMN = cursor.getColumnIndexOrThrow("test_id_fk");
		final int SAMPLE_STEP_COLUMN = cursor.getColumnIndexOrThrow("sample_step");

		TestSample testSample = new TestSample();
		// As with tests, NULL columns are skipped and the TestSample keeps its constructor
		// defaults for them.
		if (!cursor.isNull(ID_COLUMN)) {
			testSample.setId(cursor.getLong(ID_COLUMN));
		}
		if (!cursor.isNull(HEARTRATE_COLUMN)) {
			testSample.setHeartrate(cursor.getInt(HEARTRATE_COLUMN));
		}
		if (!cursor.isNull(LACTIC_ACID_COLUMN)) {
			testSample.setLacticAcid(cursor.getFloat(LACTIC_ACID_COLUMN));
		}
		if (!cursor.isNull(SAMPLE_INDEX_COLUMN)) {
			testSample.setSampleIndex(cursor.getInt(SAMPLE_INDEX_COLUMN));
		}
		if (!cursor.isNull(SAMPLE_INTERVAL_COLUMN)) {
			testSample.setSampleInterval(cursor.getFloat(SAMPLE_INTERVAL_COLUMN));
		}
		if (!cursor.isNull(SAMPLE_VALUE_COLUMN)) {
			testSample.setSampleValue(cursor.getFloat(SAMPLE_VALUE_COLUMN));
		}
		if (!cursor.isNull(TEST_ID_FK_COLUMN)) {
			testSample.setTestId(cursor.getLong(TEST_ID_FK_COLUMN));
		}
		if (!cursor.isNull(SAMPLE_STEP_COLUMN)) {
			testSample.setSampleStep(cursor.getFloat(SAMPLE_STEP_COLUMN));
		}
		return testSample;
	}

	/**
	 * A null selection removes every sample of every test.
	 */
	@Override
	public void deleteAllTestSamples() {
		contentResolver.delete(TestSamplesColumns.CONTENT_URI, null, null);
	}

	/**
	 * Removes one sample by _id. A missing id removes nothing.
	 */
	@Override
	public void deleteTestSample(long id) {
		contentResolver.delete(TestSamplesColumns.CONTENT_URI, "_id=?", new String[] {Long.toString(id)});
	}

	/**
	 * Same key that executeDeleteTest uses, but with no to_be_deleted check, so the samples go
	 * even if the test stays.
	 */
	@Override
	public void deleteTestSamplesByTestId(long testId) {
		contentResolver.delete(TestSamplesColumns.CONTENT_URI, "test_id_fk=?", new String[] {Long.toString(testId)});
	}

	/**
	 * Returns every sample in the table in _id order, without grouping by test.
	 */
	@Override
	public List<TestSample> getAllTestSamples() {
		Cursor cursor = getTestSampleCursor(null, null, null, "_id");
		ArrayList<TestSample> testSamples = new ArrayList<>();

		if (cursor != null) {
			testSamples.ensureCapacity(cursor.getCount());

			if (cursor.moveToFirst()) {
				do {
					testSamples.add(createTestSample(cursor));
				} while (cursor.moveToNext());
			}
			cursor.close();
		}
		return testSamples;
	}

	/**
	 * The sort order comes from the caller and may be null. The index lookup is repeated on each
	 * row of the _id-only cursor.
	 */
	@Override
	public List<Long> getAllTestSamplesIDs(long testID, String sortOrder) {
		Cursor cursor;
		String[] projection = new String[] {"_id"};
		String selection = "test_id_fk=?";
		String[] selectionArgs = new String[] {Long.toString(testID)};
		cursor = getTestSampleCursor(projection, selection, selectionArgs, sortOrder);
		ArrayList<Long> testSamplesIDs = new ArrayList<>();

		if (cursor != null) {
			testSamplesIDs.ensureCapacity(cursor.getCount());

			if (cursor.moveToFirst()) {
				do {
					int idColumn = cursor.getColumnIndexOrThrow("_id");
					long id = cursor.getLong(idColumn);
					testSamplesIDs.add(id);
				} while (cursor.moveToNext());
			}
			cursor.close();
		}
		return testSamplesIDs;
	}

	/**
	 * Samples of one test, sorted by _id. An unknown test id gives an empty list.
	 */
	@Override
	public List<TestSample> getAllTestSamples(long testID) {
		Cursor cursor = getTestSampleCursor(null, "test_id_fk=?", new String[] {Long.toString(testID)},
				"_id");
		ArrayList<TestSample> testSamples = new ArrayList<>();

		if (cursor != null) {
			testSamples.ensureCapacity(cursor.getCount());

			if (cursor.moveToFirst()) {
				do {
					testSamples.add(createTestSample(cursor));
				} while (cursor.moveToNext());
			}
			cursor.close();
		}
		return testSamples;
	}

	/**
	 * Same null rules as getTest: a negative id or a missing row gives null.
	 */
	@Override
	public TestSample getTestSample(long testSampleID) {
		TestSample result = null;
		if (testSampleID >= 0) { // valid id
			Cursor cursor = null;
			try {
				// get TestSample cursor
				String selection = "_id=?";
				String[] selectionArgs = new String[] {Long.toString(testSampleID)};
				cursor = getTestSampleCursor(null, selection, selectionArgs, "_id");
				// get TestSample data
				if ((cursor != null) && cursor.moveToNext()) {
					result = createTestSample(cursor);
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
		return result;
	}

	/**
	 * Finds a sample by its sample_index within a test instead of by _id. Both values must be
	 * non-negative, or null comes back. If two rows share the index, the one with the lowest _id
	 * is returned. The int index is turned into text with Long.toString, which gives the same
	 * digits.
	 */
	@Override
	public TestSample getTestSampleFromListClick(final int sampleIndex, final long testId) {
		TestSample result = null;
		if (sampleIndex >= 0 && testId >= 0) {
			Cursor cursor = null;
			try {
				String selection = "sample_index=?" + " and " + "test_id_fk=?";
				String[] selectionArgs = new String[] {Long.toString(sampleIndex), Long.toString(testId)};
				cursor = getTestSampleCursor(null, selection, selectionArgs, "_id");

				// get TestSample data
				if ((cursor != null) && cursor.moveToNext()) {
					result = createTestSample(cursor);
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
		return result;
	}

	/**
	 * Public form with a null projection, so every column is returned.
	 */
	@Override
	public Cursor getTestSampleCursor(String selection, String[] selectionArgs, String sortOrder) {
		return getTestSampleCursor(null, selection, selectionArgs, sortOrder);
	}

	/**
	 * Filters by test_id_fk through a bound argument and leaves the order to the provider, since
	 * the sort order is null.
	 */
	@Override
	public Loader<Cursor> loadTestSamplesCursor(Context context, long testId) {
		String[] projection = new String[] {
			"_id",
			"test_id_fk",
			"sample_step",
			"heart_rate",
			"lactic_acid",
			"sample_value"
		};
		String selection = "test_id_fk=?";
		String[] selectionArgs = new String[] {Long.toString(testId)};
		return new CursorLoader(context, TestSamplesColumns.CONTENT_URI, projection, selection, selectionArgs, null);
	}

	/**
	 * Insert uses the same id rule as insertTest: a negative id lets the provider assign _id.
	 */
	@Override
	public Uri insertTestSample(TestSample testSample) {
		return contentResolver.insert(TestSamplesColumns.CONTENT_URI, createContentValues(testSample));
	}

	/**
	 * All columns are overwritten from the object, matched on its _id.
	 */
	@Override
	public void updateTestSample(TestSample testSample) {
		contentResolver.update(
				TestSamplesColumns.CONTENT_URI,
				createContentValues(testSample),
				"_id=?",
				new String[] {Long.toString(testSample.getId())});
	}

	/**
	 * _id is written only when it is non-negative, and every other field always.
	 */
	private ContentValues createContentValues(final TestSample testSample) {
		final ContentValues values = new ContentValues();
		if (testSample.getId() >= 0) {
			values.put("_id", testSample.getId());
		}
		values.put("heart_rate", testSample.getHeartrate());
		values.put("lactic_acid", testSample.getLacticAcid());
		values.put("sample_index", testSample.getSampleIndex());
		values.put("sample_interval", testSample.getSampleInterval());
		values.put("sample_value", testSample.getSampleValue());
		values.put("test_id_fk", testSample.getTestId());
		values.put("sample_step", testSample.getSampleStep());
		return values;
	}

	/**
	 * Unlike most tables here, the four-argument query form is public and part of the interface.
	 */
	@Override
	public Cursor getTestSampleCursor(String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		Cursor cursor = contentResolver.query(TestSamplesColumns.CONTENT_URI, projection, selection, selectionArgs, sortOrder);
		return cursor;
	}


    /**
     * Fills both the Session fields and the TrainingStatistics object that the Session returns
     * from getTrainingStatistics, so several columns are read twice. Every column named below must
     * exist in the cursor, so only full-projection session cursors can be passed in. Distance,
     * elevation and heart rate are read with int getters for the Session and with float or long
     * getters for the statistics.
     */
    @Override
    public Session createSession(Cursor cursor) {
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

        Session s = new Session();
        // Statistics fields below are set on this object, not rebuilt from the Session fields
        // afterwards.
        TrainingStatistics t = s.getTrainingStatistics();
        if (!cursor.isNull(id_col))
            s.setId(cursor.getLong(id_col));
        if (!cursor.isNull(rid_col))
            s.setRid(cursor.getLong(rid_col));
        if (!cursor.isNull(syncTime_col))
            s.setSyncTime(cursor.getLong(syncTime_col));
        // start_real goes both to the session and to the statistics start time.
        if (!cursor.isNull(startReal_col)) {
            s.setStartReal(cursor.getLong(startReal_col));
            t.setStartTime(cursor.getLong(startReal_col));
        }
        if (!cursor.isNull(startScheduled_col)) {
            s.setStartScheduled(cursor.getLong(startScheduled_col));
        }
        // stop_real goes both to the session and to the statistics stop time.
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
        // Moving time and total time also feed the statistics.
        if (!cursor.isNull(timeMoving_col)) {
            s.setTimeMoving(cursor.getLong(timeMoving_col));
            t.setMovingTime(cursor.getLong(timeMoving_col));
        }
        if (!cursor.isNull(timeTot_col)) {
            s.setTimeTot(cursor.getLong(timeTot_col));
            t.setTotalTime(cursor.getLong(timeTot_col));
        }
        // distance_total is read with getInt for the Session and getFloat for the statistics.
        if (!cursor.isNull(distanceTot_col)) {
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
            // setBounds takes left, top, right, bottom, which here means longitude_min,
            // latitude_max, longitude_max, latitude_min.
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
        // Heart-rate minimum and maximum are read as ints for the Session and as longs for the
        // statistics.
        if (!cursor.isNull(heartrateMin_col)) {
            s.setHeartrateMin(cursor.getInt(heartrateMin_col));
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
        // Elevation values are ints on the Session and floats on the statistics; the total goes to
        // the total elevation gain.
        if (!cursor.isNull(elevationMin_col)) {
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
        // The ground_type column is read through this index and stored with setGroundType.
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
        // The object is complete when returned; the cursor position is not changed.
        return s;
    }

    @Override
    public void markForDeleteAllSessions()
    {
        // A null selection marks every session. The rows stay until executeDeleteAllSessions or
        // executeDeleteSession runs.
        ContentValues v = new ContentValues();
        v.put("to_be_deleted", 1);
        contentResolver.update(SessionsColumns.CONTENT_URI, v, null, null);
    }
    
    @Override
    public void executeDeleteAllSessions()
    {
        // Same two-step pattern as for tests: collect the marked ids in _id order, then
        // executeDeleteSession checks each flag again.
        String []cols = {"_id"};
        String whereSes = "to_be_deleted=1";
        Cursor c = contentResolver.query(SessionsColumns.CONTENT_URI, cols, whereSes, null, "_id");
        if( c.moveToFirst() ) {
            do {
                // The id is parsed from text. The cursor stays open while each session and its
                // dependents are deleted.
                long delSesId =  Long.parseLong(c.getString(0));
                executeDeleteSession(delSesId);
            }
            while( c.moveToNext());
        }
        c.close();
    }

    @Override
    public void markForDeleteSession(long sessionId) {
        // Sets to_be_deleted=1 on one session. An unknown id updates nothing.
        ContentValues v = new ContentValues();
        v.put("to_be_deleted", 1);
        String whereS = "_id=?";
        String[] selectionArgs = { Long.toString(sessionId) };
        contentResolver.update(SessionsColumns.CONTENT_URI, v, whereS, selectionArgs);
    }

    /**
     * Nothing changes unless the fetched session has to_be_deleted=1. The order is samples,
     * subsessions, laps, and then the session row. After that, paths whose session_id is this id
     * get -2, and sessions whose ghost_id is this id get -2. Unlike executeDeleteTest, the
     * references in other tables are only rewritten when the row is actually deleted.
     */
    @Override
    public void executeDeleteSession(long sessionId) {
        // Session DELETABLE?
        Session s = this.getSession(sessionId);
        if( s.getToBeDeleted() == 1 ) {
        // DELETE Session Samples
        String whereSesSam = "session_id_fk=?";
        String[] selectionSesSamArgs = {Long.toString(sessionId)};
        contentResolver.delete(SessionSamplesColumns.CONTENT_URI, whereSesSam, selectionSesSamArgs);
        // DELETE Session SubSession
        String whereSesSub = "session_id=?";
        String[] selectionSesSubArgs = {Long.toString(sessionId)};
        // Subsessions link through session_id, while samples and laps use session_id_fk; the
        // column names differ between the tables.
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
        v0.put("session_id", -2L);
        String whereSessionForPathDeletion = "session_id=?";
        String[] selectionArgsSessionForPathDeletion = {Long.toString(sessionId)};
        // Paths made from this session are kept but their session_id becomes -2.
        contentResolver.update(PathsColumns.CONTENT_URI, v0, whereSessionForPathDeletion, selectionArgsSessionForPathDeletion);
        // UPDATE Ghost
        ContentValues v2 = new ContentValues();
        v2.put("ghost_id", -2L);
        String whereGhostForSessionDeletion = "ghost_id=?";
        String[] selectionArgsGhostForSessionDeletion = {Long.toString(sessionId)};
        // This update runs on the sessions table itself and resets ghost references held by other
        // sessions.
        contentResolver.update(SessionsColumns.CONTENT_URI, v2, whereGhostForSessionDeletion, selectionArgsGhostForSessionDeletion);
        }
    }

    /**
     * Looks only at session_type: type 11 cannot be deleted and any other type can. A negative id
     * returns false.
     */
    @Override
    public boolean checkSessionDeletionConstraints(long sessionId) {
        boolean deletable = false;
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
        // Independent ifs: only modes 1, 2 and 3 filter. There is no to_be_deleted mode, so any
        // other mode returns every session in _id order.
        if (sync_status == 1) where = "rid=0";
        if (sync_status == 2) where = "synctime=-1";
        if (sync_status == 3) where = "rid!=0 and synctime!=-1";
        Cursor c = this.getSessionCursor(null, where, null, "_id");
        ArrayList<Session> sessions  = new ArrayList<Session>();
        if( c != null ) {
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


	/**
	 * For periods 0 to 3 the calendar is moved to the start of today, the current week, the
	 * current month or the current year. That instant is converted with
	 * SystemUtils.GetEpocDateTime, and sessions that started after it are returned when their
	 * synctime is -1 or later than statisticTms. Any other period leaves the selection null, so
	 * every session is returned.
	 */
	@Override
	public List<Session> getSessionsExcludedFromStats(long statisticTms, int period) {

        // getting dates starts from here
        long todayStartsAtSec = 0;
        long weekStartAtSec = 0;
        long monthStartAtSec = 0;
        long yearStartAtSec = 0;

        String selection = null;
        String[] selectionArgs = null;

        // GregorianCalendar uses the default time zone and locale, so midnight and the first day
        // of the week follow the device settings.
        GregorianCalendar date = new GregorianCalendar();
        switch (period) {

            case 0:
                date.set(Calendar.HOUR_OF_DAY, 0);
                date.set(Calendar.MINUTE, 0);
                date.set(Calendar.SECOND, 0);
                date.set(Calendar.MILLISECOND, 0);
                todayStartsAtSec = SystemUtils.GetEpocDateTime( date.getTimeInMillis());

                // Both comparisons are strict. A session starting exactly at the period boundary
                // is left out, and so is one whose synctime equals statisticTms.
                selection = "(synctime=-1 OR synctime>?) AND start_real>?";
                selectionArgs = new String[]{Long.toString(statisticTms), Long.toString(todayStartsAtSec)};
                break;

            case 1:
                date.set(Calendar.HOUR_OF_DAY, 0);
                date.set(Calendar.MINUTE, 0);
                date.set(Calendar.SECOND, 0);
                date.set(Calendar.MILLISECOND, 0);
                // The time of day is zeroed first, and then the day moves back to the locale's
                // first weekday in the current week.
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
                // Day 1 of the current month at midnight.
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
                // Day 1 of the current year at midnight.
                date.set(Calendar.DAY_OF_YEAR, 1);
                yearStartAtSec = SystemUtils.GetEpocDateTime( date.getTimeInMillis());

                selection = "(synctime=-1 OR synctime>?) AND start_real>?";
                selectionArgs = new String[]{Long.toString(statisticTms), Long.toString(yearStartAtSec)};
                break;
            default:
                break;
        }

        // The public three-argument form fetches all columns, sorted by _id, as createSession
        // needs.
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

	// Returns the sessions whose ghost id is -3.
	@Override
	public List<Session> getOrphanedSessions() {

        // -3 is a bound argument. The same value is used as a marker by getOrphanedPaths and
        // getOrphanedEquipments.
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

	/**
	 * Matches sessions of one training. With justPendingOnes, "AND executed=0" is added, for
	 * example "training_id=? AND executed=0". The sort order comes from the caller.
	 */
	@Override
	public List<Session> getSessionsByTrainingId(long trainingId, String sortOrder, boolean justPendingOnes) {

        String selection = "training_id=?";
        String[] selectionArgs = {Long.toString(trainingId)};

        if (justPendingOnes) {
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
		
		// Modes 1 to 5 use the same selections as getAllTestIDs. serverSync uses mode 4 to find
		// sessions to delete remotely. Any other value returns every id.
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
		
		// Here a session counts as executed when start_real is not 0 and it is not marked for
		// deletion.
		String selection = "start_real!=0 and to_be_deleted!=1";

		if( justWithoutPath ) {
			// Only sessions with path_id=-1 remain, which is the value executeDeletePath writes
			// when it clears a path reference.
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

        // Base filter: a scheduled start is set, the session is not executed, and it is not marked
        // for deletion. Results are ordered by start_scheduled.
        String selection = "start_scheduled!=0 AND executed=0 AND to_be_deleted!=1";

        switch (filter) {
            case 0:
                // Filter 0 keeps automatic sessions, plus non-automatic ones whose start_scheduled
                // is less than 259200 before timeNow. Scheduled times after timeNow give a
                // negative difference, so they are always kept. timeNow is written into the SQL
                // text, not bound, and must use the same unit as start_scheduled. Example: timeNow
                // 1000000 and start_scheduled 900000 give 100000, which is below the limit, so the
                // session is kept.
                selection += " AND (((" + timeNow + " - start_scheduled)<259200 AND automatic=0) OR automatic=1)";
                break;
            case 1:
                // Filter 1 keeps only non-automatic sessions within the same window. Filter 2
                // keeps only automatic ones, and any other filter value adds no condition.
                selection += " AND (" + timeNow + " - start_scheduled)<259200 AND automatic=0";
                break;
		    case 2:
			    selection += " AND automatic=1";
			    break;
        }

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
			// Picks the row with the largest _id through a subquery, not the latest start time.
			// The subquery names the sessions table directly, so it depends on that table name. An
			// empty table gives null.
			String selection = "_id=(select max(_id) from sessions)";

	        cursor = getSessionCursor( projection, selection, null, "_id");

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
	public Session getLastSessionExecutedByTrainingId(long trainingId) {

		Session callBackSession = null;
		Cursor cursor = null;

		try {

			String[] projection = null;
			// The subquery finds the latest start_real of this training, and the outer query
			// matches only this training's sessions with that value. When several match, the
			// lowest _id is returned; null when none match.
			String selection = "training_id=? AND start_real=(select max(start_real) from sessions where training_id=?)";

			// The training id is bound twice, first for the outer filter and then for the
			// subquery, matching the order of the two placeholders.
			String[] selectionArgs = {Long.toString(trainingId), Long.toString(trainingId)};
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

	/**
	 * A negative id skips the query. A missing row also gives null, and the cursor is closed in
	 * finally.
	 */
	@Override
	public Session getSession(long sessionId) {

		Session callBackSession = null;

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


	/**
	 * A missing session gives 0, the same value stored as rid in rows selected by rid=0.
	 */
	@Override
	public long getSessionRid(long sessionId) {

		long sessionRid;
		
		Session session = getSession(sessionId);
		if( session == null ) {
			sessionRid = 0;
		}
		else {
			sessionRid = session.getRid();
		}
		
		return sessionRid;
	}

	/**
	 * Returns -1 for a negative rid or no match. When several rows share the rid, the lowest _id
	 * wins.
	 */
	@Override
	public long getSessionIdByRid( long sessionRid) {

		long callBackID = -1;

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
	
	/**
	 * Full-column query through the public interface.
	 */
	@Override
	public Cursor getSessionCursor(String selection, String[] selectionArgs, String sortOrder) {
		return getSessionCursor(null, selection, selectionArgs, sortOrder);
	}

	@Override
	public boolean checkSessionNameForDuplicates(String chosenName) {

		boolean callBackResult = false;

		// An empty name returns false without a query, and a null name throws at isEmpty. The
		// match is an exact comparison on session_name and also counts sessions marked for
		// deletion.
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

	/**
	 * The provider assigns _id when the Session id is negative, because createContentValues leaves
	 * it out.
	 */
	@Override
	public Uri insertSession(Session session) {
		
		return contentResolver.insert(SessionsColumns.CONTENT_URI, createContentValues(session));
		
	}

	@Override
	public int bulkInsertSession(Session[] sessions, int length, long trainingId) {
		
		// -1 means the whole array. Any other length converts only the first length sessions and
		// must not be larger than the array.
		if( length == -1 ) {
			length = sessions.length;
		}

		ContentValues[] contentValuesArray = new ContentValues[length];

		for (int i = 0; i < length; i++) {
			contentValuesArray[i] = createContentValues(sessions[i]);
		}
		
		// The provider's count is returned as is.
		return contentResolver.bulkInsert(SessionsColumns.CONTENT_URI, contentValuesArray);
		
	}

	@Override
	public void updateSession(Session session) {
		
		// All columns are rewritten from the object, matched on its _id.
		ContentValues values = createContentValues(session);
		
		contentResolver.update(SessionsColumns.CONTENT_URI, values, "_id=?", new String[]{Long.toString(session.getId())});
	
	}
	
	/**
	 * Every Session field is written, so an update overwrites every column. The bounds and
	 * statistics come from the Session fields, not from the TrainingStatistics object that
	 * createSession also fills.
	 */
	private ContentValues createContentValues(Session session) {
		
		ContentValues values = new ContentValues();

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

	/**
	 * Single query point for sessions. The caller closes the returned cursor.
	 */
	@Override
	public Cursor getSessionCursor(String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		
		return contentResolver.query(SessionsColumns.CONTENT_URI, projection, selection, selectionArgs, sortOrder); 
	}
	
	//
	// ----------------- Subsessions -----------------
	//

	@Override
	public Subsession createSubsession(Cursor cursor) {

		// Every one of these columns must be in the cursor. loadSubsessionsCursor's projection
		// includes all of them.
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
			
		// NULL columns are skipped and keep the Subsession defaults.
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

		// A null selection removes every subsession of every session.
		contentResolver.delete(SubsessionsColumns.CONTENT_URI, null, null);

	}

	@Override
	public void deleteSubsession(long subsessionId){

		// Removes one subsession by _id.
		contentResolver.delete(SubsessionsColumns.CONTENT_URI, "_id=?", new String[]{Long.toString(subsessionId)});

	}

    @Override
    public void deleteSubsessionsBySessionId(long sessionId){

        // Same delete that executeDeleteSession performs for its subsessions, but with no flag
        // check.
        contentResolver.delete(SubsessionsColumns.CONTENT_URI, "session_id=?", new String[]{Long.toString(sessionId)});

    }

	@Override
	public List<Subsession> getAllSubsessions() {

		// Delegates with 0.
		return getAllSubsessions(0);
	}


    @Override
    public List<Subsession> getAllSubsessions(int sync_status) {
        // Queries every subsession row in _id order and builds one object per row.
        Cursor cursor = getSubsessionCursor(null, null, null, "_id");
        ArrayList<Subsession> sessionSubsessions = new ArrayList<Subsession>();

        if (cursor != null) {
            sessionSubsessions.ensureCapacity(cursor.getCount());

            if (cursor.moveToFirst()) {
                do {
                    final Subsession sessionSubsession = createSubsession(cursor);
                    sessionSubsessions.add(sessionSubsession);
                } while (cursor.moveToNext());
            }

            cursor.close();
        }
        return sessionSubsessions;
    }

    @Override
    public List<Subsession> getSubsessionsBySessionID(long sessionId) {
        // Subsessions of one session in _id order. An unknown id gives an empty list.
        String selection = "session_id=?";
        String[] selectionArgs = new String[] { Long.toString(sessionId) };
        Cursor cursor = getSubsessionCursor(null, selection, selectionArgs, "_id");

        ArrayList<Subsession> sessionSubsessions = new ArrayList<Subsession>();
        if (cursor != null) {
            sessionSubsessions.ensureCapacity(cursor.getCount());

            if (cursor.moveToFirst()) {
                do {
                    final Subsession sessionSubsession = createSubsession(cursor);
                    sessionSubsessions.add(sessionSubsession);
                } while (cursor.moveToNext());
            }

            cursor.close();
        }

        return sessionSubsessions;
    }

    @Override
    public ArrayList<Long> getSubsessionIDsBySessionID(long sessionId) {
        // Only _id is projected. The concrete ArrayList type is returned.
        String[] projection = new String[] { "_id" };
        String selection = "session_id=?";
        String[] selectionArgs = new String[] { Long.toString(sessionId) };
        Cursor cursor = getSubsessionCursor(projection, selection, selectionArgs, "_id");

        ArrayList<Long> sessionSubsession_ids = new ArrayList<Long>();
        if (cursor != null) {
            sessionSubsession_ids.ensureCapacity(cursor.getCount());

            if (cursor.moveToFirst()) {
                do {
                    final int idIdx = cursor.getColumnIndexOrThrow("_id");
                    sessionSubsession_ids.add(cursor.getLong(idIdx));
                } while (cursor.moveToNext());
            }

            cursor.close();
        }

        return sessionSubsession_ids;
    }

    @Override
    public Subsession getSubsession(long subsessionId) {
        // A negative id returns null without a query. The return inside try still runs finally,
        // which closes the cursor.
        if (subsessionId < 0) {
            return null;
        }

        Cursor cursor = null;
        try {
            String selection = "_id=?";
            String[] selectionArgs = new String[] { Long.toString(subsessionId) };
            cursor = getSubsessionCursor(null, selection, selectionArgs, "_id");
            if (cursor != null && cursor.moveToNext()) {
                return createSubsession(cursor);
            }
            return null;

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    @Override
    public long getSubsessionIdByRid(long subsessionRid) {
        // A negative rid returns -1 at once. Otherwise the lowest matching _id is returned, or -1
        // when nothing matches.
        if (subsessionRid < 0) {
            return -1;
        }

        long subsessionId = -1;
        String[] projection = new String[] { "_id" };
        String selection = "rid=?";
        String[] selectionArgs = new String[] { Long.toString(subsessionRid) };
        Cursor cursor = getSubsessionCursor(projection, selection, selectionArgs, "_id");

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                final int idIdx = cursor.getColumnIndexOrThrow("_id");
                subsessionId = cursor.getLong(idIdx);
            }

            cursor.close();
        }
        return subsessionId;
    }

    @Override
    public Cursor getSubsessionCursor(String selection, String[] selectionArgs, String sortOrder) {
        // Public form with a null projection.
        return getSubsessionCursor(null, selection, selectionArgs, sortOrder);
    }

    @Override
    public Loader<Cursor> loadSubsessionsCursor(Context c) {
        // Lists every column that createSubsession requires, so rows from this loader can be
        // converted with it.
        String[] projection = new String[] { "_id", "rid", "user_id",
                "session_id", "subsession_model_id", "name",
                "description", "subsession_type",
                "subsession_value_min", "subsession_value_max",
                "subsession_value_bis_min", "subsession_value_bis_max",
                "duration_expected", "duration_real", "position",
                "first_id", "last_id" };

        return new CursorLoader(c, SubsessionsColumns.CONTENT_URI, projection, null, null, null);
    }

    @Override
    public Uri insertSubsession(Subsession sessionSubsession) {
        // A negative id lets the provider assign _id.
        return contentResolver.insert(SubsessionsColumns.CONTENT_URI, createContentValues(sessionSubsession));
    }

    @Override
    public void updateSubsession(Subsession sessionSubsession) {
        // Overwrites every column of the row whose _id matches the object.
        contentResolver.update(SubsessionsColumns.CONTENT_URI, createContentValues(sessionSubsession), "_id=?",
                new String[] { Long.toString(sessionSubsession.getId()) });
    }

    /**
     * _id is written only when it is non-negative. Name and description are written even when
     * null.
     */
    private ContentValues createContentValues(Subsession sessionSubsession) {
        ContentValues values = new ContentValues();

        if (sessionSubsession.getId() >= 0) {
            values.put("_id", sessionSubsession.getId());
        }

        values.put("rid", sessionSubsession.getRid());
        values.put("user_id", sessionSubsession.getUserId());
        values.put("session_id", sessionSubsession.getSessionId());
        values.put("subsession_model_id", sessionSubsession.getSubsessionModelId());
        values.put("name", sessionSubsession.getName());
        values.put("description", sessionSubsession.getDescription());
        values.put("subsession_type", sessionSubsession.getSubsessionType());
        values.put("subsession_value_min", sessionSubsession.getSubsessionValueMin());
        values.put("subsession_value_max", sessionSubsession.getSubsessionValueMax());
        values.put("subsession_value_bis_min", sessionSubsession.getSubsessionValueBisMin());
        values.put("subsession_value_bis_max", sessionSubsession.getSubsessionValueBisMax());
        values.put("duration_expected", sessionSubsession.getDurationExpected());
        values.put("duration_real", sessionSubsession.getDurationReal());
        values.put("position", sessionSubsession.getPosition());
        values.put("first_id", sessionSubsession.getFirstId());
        values.put("last_id", sessionSubsession.getLastId());

        return values;
    }

    /**
     * Shared subsession query. The caller owns the cursor.
     */
    private Cursor getSubsessionCursor(String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return contentResolver.query(SubsessionsColumns.CONTENT_URI, projection, selection, selectionArgs, sortOrder);
    }

    @Override
    public CircuitLap createCircuitLap(Cursor cursor) {
        // All four columns are required, and loadCircuitLapsCursor supplies them all.
        final int idIndex = cursor.getColumnIndexOrThrow("_id");
        final int lapCounterIndex = cursor.getColumnIndexOrThrow("lap_counter");
        final int lapTimeIndex = cursor.getColumnIndexOrThrow("lap_time");
        final int sessionIdIndex = cursor.getColumnIndexOrThrow("session_id_fk");

        final CircuitLap lap = new CircuitLap();
        if (!cursor.isNull(idIndex)) {
            long id = cursor.getLong(idIndex);
            lap.setId(id);
        }

        if (!cursor.isNull(lapCounterIndex)) {
            int lap_counter = cursor.getInt(lapCounterIndex);
            lap.setLapCounter(lap_counter);
        }

        if (!cursor.isNull(lapTimeIndex)) {
            int lap_time = cursor.getInt(lapTimeIndex);
            lap.setLapTime(lap_time);
        }

        if (!cursor.isNull(sessionIdIndex)) {
            long session_id = cursor.getLong(sessionIdIndex);
            lap.setSessionId(session_id);
        }

        return lap;
    }

    @Override
    public void deleteAllCircuitLaps() {
        // Removes every lap of every session.
        contentResolver.delete(CircuitLapsColumns.CONTENT_URI, null, null);
    }

    @Override
    public void deleteCircuitLap(long id) {
        // Removes one lap by _id.
        contentResolver.delete(CircuitLapsColumns.CONTENT_URI, "_id=?", new String[] { Long.toString(id) });
    }

    @Override
    public void deleteCircuitLapsBySessionId(long sessionId) {
        // Same key that executeDeleteSession uses for laps.
        contentResolver.delete(CircuitLapsColumns.CONTENT_URI, "session_id_fk=?", new String[] { Long.toString(sessionId) });
    }

    @Override
    public List<CircuitLap> getAllCircuitLaps() {
        // All laps in _id order.
        Cursor cursor = getCircuitLapCursor(null, null, null, "_id");
        ArrayList<CircuitLap> circuitLaps = new ArrayList<CircuitLap>();

        if (cursor != null) {
            circuitLaps.ensureCapacity(cursor.getCount());

            if (cursor.moveToFirst()) {
                do {
                    final CircuitLap sessionSubsession = createCircuitLap(cursor);
                    circuitLaps.add(sessionSubsession);
                } while (cursor.moveToNext());
            }

            cursor.close();
        }
        return circuitLaps;
    }

    @Override
    public List<CircuitLap> getCircuitLapsBySessionID(long sessionId) {
        // Laps of one session via session_id_fk, in _id order.
        String selection = "session_id_fk=?";
        String[] selectionArgs = new String[] { Long.toString(sessionId) };
        Cursor cursor = getCircuitLapCursor(null, selection, selectionArgs, "_id");

        ArrayList<CircuitLap> lapRecords = new ArrayList<CircuitLap>();
        if (cursor != null) {
            lapRecords.ensureCapacity(cursor.getCount());

            if (cursor.moveToFirst()) {
                do {
                    final CircuitLap sessionSubsession = createCircuitLap(cursor);
                    lapRecords.add(sessionSubsession);
                } while (cursor.moveToNext());
            }

            cursor.close();
        }

        return lapRecords;
    }

    @Override
    public CircuitLap getCircuitLap(long id) {
        // A negative id gives null. Otherwise the first row is returned, and finally closes the
        // cursor.
        if (id < 0) {
            return null;
        }

        Cursor cursor = null;
        try {
            String selection = "_id=?";
            String[] selectionArgs = new String[] { Long.toString(id) };
            cursor = getCircuitLapCursor(null, selection, selectionArgs, "_id");
            if (cursor != null && cursor.moveToNext()) {
                return createCircuitLap(cursor);
            }
            return null;

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    @Override
    public Cursor getCircuitLapCursor(String selection, String[] selectionArgs, String sortOrder) {
        // Public form with a null projection.
        return getCircuitLapCursor(null, selection, selectionArgs, sortOrder);
    }

    @Override
    public Loader<Cursor> loadCircuitLapsCursor(Context c) {
        // The projection matches exactly the columns createCircuitLap reads.
        String[] projection = new String[] { "_id", "lap_counter", "lap_time",
                "session_id_fk" };

        return new CursorLoader(c, CircuitLapsColumns.CONTENT_URI, projection, null, null, null);
    }

    @Override
    public Uri insertCircuitLap(CircuitLap lap) {
        // A negative id lets the provider assign _id.
        return contentResolver.insert(CircuitLapsColumns.CONTENT_URI, createContentValues(lap));
    }

    @Override
    public void updateCircuitLap(CircuitLap lap) {
        // Overwrites the lap row matched on _id.
        contentResolver.update(CircuitLapsColumns.CONTENT_URI, createContentValues(lap), "_id=?", new String[] { Long.toString(lap.getId()) });
    }

    private ContentValues createContentValues(CircuitLap lap) {
        ContentValues values = new ContentValues();

        // _id is written only when it is non-negative.
        if (lap.getId() >= 0) {
            values.put("_id", lap.getId());
        }
        values.put("lap_counter", lap.getLapCounter());
        values.put("lap_time", lap.getLapTime());
        values.put("session_id_fk", lap.getSessionId());

        return values;
    }

    /**
     * Shared lap query. The caller closes the result.
     */
    private Cursor getCircuitLapCursor(String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return contentResolver.query(CircuitLapsColumns.CONTENT_URI, projection, selection, selectionArgs, sortOrder);
    }

    @Override
    public Location createSessionSample(Cursor c) {
        // Always a TDTrainerLocation with an empty provider name, so fillSessionSample also fills
        // the extended fields.
        final Location location = new TDTrainerLocation("");
        // The indexes are recomputed on every call. The iterator instead resolves them once per
        // batch cursor.
        CachedSessionSamplesIndexes indexes = new CachedSessionSamplesIndexes(c);
        fillSessionSample(c, indexes, location);
        return location;
    }

    @Override
    public int bulkInsertSessionSamples(Location[] locations, int numberOfLocations, long sessionId) {

        // -1 means the whole array. Any other count converts only the first numberOfLocations
        // entries.
        if (numberOfLocations == -1) {
            numberOfLocations = locations.length;
        }

        // Each entry is converted separately, so a mix of plain Location and TDTrainerLocation
        // objects gives rows with different column sets.
        ContentValues[] locationValues = new ContentValues[numberOfLocations];
        for (int i = 0; i < numberOfLocations; i++) {
            locationValues[i] = createContentValues(locations[i], sessionId);
        }
        return contentResolver.bulkInsert(SessionSamplesColumns.CONTENT_URI, locationValues);
    }

    /**
     * Example: maxLocations 3, ascending, over sample ids 1 to 10 queries "_id DESC LIMIT 3",
     * reads 10, 9, 8, and reverses them to 8, 9, 10. A maxLocations of 0 or less adds no LIMIT.
     */
    @Override
    public List<Location> getSessionSamplesBySessionId(long sessionId, boolean descending, int maxLocations) {
        String selection = "session_id_fk=?";
        String[] selectionArgs = new String[] { Long.toString(sessionId) };
        String sortOrder = "_id";
        // A limit in ascending order takes the latest samples, which are reversed back below
        if (descending || maxLocations > 0 && !descending) {
            sortOrder += " DESC";
        }
        if (maxLocations > 0) {
            // LIMIT is appended to the sort string, which the provider places in its SQL.
            sortOrder += " LIMIT " + maxLocations;
        }
        Cursor cursor = getSessionSampleCursor(null, selection, selectionArgs, sortOrder);
        ArrayList<Location> sessionSamples = new ArrayList<Location>();

        if (cursor != null) {
            sessionSamples.ensureCapacity(cursor.getCount());

            if (cursor.moveToFirst()) {
                do {
                    final Location sessionSample = createSessionSample(cursor);
                    sessionSamples.add(sessionSample);
                } while (cursor.moveToNext());
            }

            cursor.close();
        }

        if (maxLocations > 0 && !descending) {
            // Restores ascending order only for the limited ascending case, which was read in
            // descending order.
            Collections.reverse(sessionSamples);
        }

        return sessionSamples;
    }

    @Override
    public List<Location> getSessionSamplesBySessionIdAndLap(long sessionId, int lapNumber) {
        // Samples of one lap of one session, in _id order. Both values are bound.
        String selection = "session_id_fk=? AND lap=?";
        String[] selectionArgs = new String[] { Long.toString(sessionId), Integer.toString(lapNumber) };
        Cursor cursor = getSessionSampleCursor(null, selection, selectionArgs, "_id");

        ArrayList<Location> sessionSamples = new ArrayList<Location>();
        if (cursor != null) {
            sessionSamples.ensureCapacity(cursor.getCount());

            if (cursor.moveToFirst()) {
                do {
                    final Location sessionSample = createSessionSample(cursor);
                    sessionSamples.add(sessionSample);
                } while (cursor.moveToNext());
            }

            cursor.close();
        }

        return sessionSamples;
    }
    @Override
    public Location getSessionSample(long sessionSampleId) {
        if (sessionSampleId < 0) {
            return null;
        }

        Cursor cursor = null;
        try {
            String selection = "_id=?";
            String[] selectionArgs = new String[] { Long.toString(sessionSampleId) };
            // Queries the resolver directly with a full projection, as createSessionSample needs.
            cursor = contentResolver.query(SessionSamplesColumns.CONTENT_URI, null, selection, selectionArgs, "_id");
            if (cursor != null && cursor.moveToNext()) {
                return createSessionSample(cursor);
            }
            return null;

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Matches the stored timestamp exactly. createContentValues stores SystemUtils.getFixedTime of
     * the location time, so the argument must already be in that stored form. The search covers
     * all sessions, and the lowest _id wins.
     */
    @Override
    public long getSessionSampleIdByTimestamp(long timestamp) {
        if (timestamp < 0) {
            return -1;
        }

        Cursor cursor = null;
        try {
            String[] projection = new String[] { "_id" };
            String selection = "timestamp=?";
            String[] selectionArgs = new String[] { Long.toString(timestamp) };

            cursor = getSessionSampleCursor(projection, selection, selectionArgs, "_id");
            if (cursor != null && cursor.moveToNext()) {
                return cursor.getLong(cursor.getColumnIndex("_id"));
            }
            return -1;

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    @Override
    public long getFirstSessionSampleId(long sessionId) {
        if (sessionId < 0) {
            return -1;
        }

        Cursor cursor = null;
        try {

            // The subquery names the sessionsamples table directly. With no samples the selection
            // matches nothing and -1 is returned.
            String selection = "_id=(select min(_id) from sessionsamples WHERE session_id_fk=?)";
            String[] selectionArgs = new String[] { Long.toString(sessionId) };

            cursor = getSessionSampleCursor(new String[] { "_id" }, selection, selectionArgs, "_id");
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
            }

            return -1;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

    }

    @Override
    public long getLastSessionSampleId(long sessionId) {
        if (sessionId < 0) {
            return -1;
        }

        Cursor cursor = null;
        try {

            // Same subquery form with max, so this is the most recently inserted row by _id, or
            // -1.
            String selection = "_id=(select max(_id) from sessionsamples WHERE session_id_fk=?)";
            String[] selectionArgs = new String[] { Long.toString(sessionId) };

            cursor = getSessionSampleCursor(new String[] { "_id" }, selection, selectionArgs, "_id");
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
            }

            return -1;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

    }

    @Override
    public Location getLastValidSessionSample(long sessionId) {
        if (sessionId < 0) {
            return null;
        }

        // Only samples whose latitude is 90000000 or less count. The newest of them by _id is
        // returned, or null.
        String selection = "_id=(select max(_id) from sessionsamples WHERE session_id_fk=? AND latitude<=90000000)";
        String[] selectionArgs = new String[] { Long.toString(sessionId) };

        return findSessionSampleBy(selection, selectionArgs);
    }

    @Override
    public Location getLastValidSessionSample() {
        // Same latitude filter across all sessions, with no session condition and no bound
        // arguments.
        String selection = "_id=(select max(_id) from sessionsamples WHERE latitude<=90000000)";
        return findSessionSampleBy(selection, null);
    }

    /**
     * Returns null for a negative session id.
     */
    @Override
    public Cursor getSessionSampleCursor(long sessionId, long startSessionSampleId, int maxLocations, boolean descending) {
        if (sessionId < 0) {
            return null;
        }

        String selection;
        String[] selectionArgs;
        if (startSessionSampleId >= 0) {
            // The start row is included: >= when ascending, <= when descending. Example: session
            // 5, start 100, batch 2000, descending gives "session_id_fk=5 AND _id<=100" sorted
            // "_id DESC LIMIT 2000".
            selection = "session_id_fk=? AND _id" + (descending ? "<=" : ">=") + "?";
            selectionArgs = new String[] { Long.toString(sessionId), Long.toString(startSessionSampleId) };
        } else {
            // A negative start id reads from the first sample, or from the last one when
            // descending.
            selection = "session_id_fk=?";
            selectionArgs = new String[] { Long.toString(sessionId) };
        }

        String sortOrder = "_id";
        if (descending) {
            sortOrder += " DESC";
        }
        if (maxLocations > 0) {
            // The limit rides on the sort string. A non-positive maxLocations reads every matching
            // row.
            sortOrder += " LIMIT " + maxLocations;
        }

        return getSessionSampleCursor(null, selection, selectionArgs, sortOrder);
    }

    /**
     * Pages through one session's samples in batches of defaultCursorBatchSize. next() records the
     * id it returned, and when a batch runs out the next query starts just past that id. The
     * caller should call close to release the open cursor.
     */
    @Override
    public LocationIterator getSessionSampleLocationIterator(final long sessionId, final long startSessionSampleId, final boolean descending,
            final LocationFactory locationFactory) {

        // A null factory is rejected before any query runs.
        if (locationFactory == null) {
            throw new IllegalArgumentException("locationFactory is null");
        }
        return new LocationIterator() {

            // -1 until the first row is returned. getLocationId reports it, and
            // advanceCursorToNextBatch uses it to restart.
            private long lastSessionSampleId = -1;

            // The first batch is queried as soon as the iterator is created.
            private Cursor cursor = getCursor(startSessionSampleId);

            private Cursor getCursor(long sessionSampleId) {
                Cursor cursor = getSessionSampleCursor(sessionId, sessionSampleId, defaultCursorBatchSize, descending);
                return cursor;

            }

            private boolean advanceCursorToNextBatch() {
                // Example, ascending: after id 2000 the next query starts at 2001 with >=.
                // Descending after id 2000 starts at 1999 with <=. With nothing read yet, -1
                // restarts from the beginning.
                long sessionSampleId = lastSessionSampleId == -1 ? -1 : lastSessionSampleId + (descending ? -1 : 1);
                Log.d(TAG, "Advancing session sample id: " + sessionSampleId);
                // The previous batch cursor is closed before the new query replaces it.
                cursor.close();
                cursor = getCursor(sessionSampleId);
                // False only when the new query returns null. An empty batch still gives true, so
                // callers check isAfterLast or moveToNext.
                return cursor == null ? false : true;
            }

            // Field initializers run in textual order, so cursor is already set here. The indexes
            // come from the first batch and are reused for later ones, which all have the same
            // full projection on the same table. A null first cursor leaves this null.
            final CachedSessionSamplesIndexes indexes = cursor != null ? new CachedSessionSamplesIndexes(cursor) : null;

            @Override
            public long getLocationId() {
                return lastSessionSampleId;
            }

            @Override
            public boolean hasNext() {
                // A null or exhausted cursor means no more samples.
                if (cursor == null || cursor.isAfterLast()) {
                    return false;
                } else if (cursor.isLast()) {
                    // A full batch on its last row may have more data after it, so the next batch
                    // is fetched ahead of time. Example with 2000: row 2000 of 2000 triggers a
                    // query, while row 1500 of 1500 returns false.
                    if (cursor.getCount() == defaultCursorBatchSize) {
                        return advanceCursorToNextBatch() && !cursor.isAfterLast();
                    } else {
                        return false;
                    }
                } else {
                    return true;
                }
            }

            @Override
            public Location next() {
                if (cursor != null) {
                    // If the batch is exhausted without a prior hasNext call, next fetches the
                    // following batch itself.
                    if (cursor.moveToNext() || (advanceCursorToNextBatch() && cursor.moveToNext())) {
                        // Recorded before the location is filled, so getLocationId matches the row
                        // just returned.
                        lastSessionSampleId = cursor.getLong(indexes.idIndex);
                        // The factory decides the Location type. Only a TDTrainerLocation receives
                        // the extended fields in fillSessionSample.
                        Location location = locationFactory.createLocation();
                        fillSessionSample(cursor, indexes, location);
                        return location;
                    } else {
                        throw new NoSuchElementException();
                    }
                } else {
                    throw new NoSuchElementException();
                }
            }

            @Override
            public void remove() {
                // Samples cannot be removed through the iterator.
                throw new UnsupportedOperationException();
            }

            @Override
            public void close() {
                // Setting cursor to null makes later hasNext calls return false and later next
                // calls throw NoSuchElementException.
                if (cursor != null) {
                    cursor.close();
                    cursor = null;
                }
            }
        };

    }


	/** SessionSample **/

	@Override
	public Uri insertSessionSample(Location gpsSessionSample, long session_id) {
		// The session id given here goes through createContentValues, which sets session_id_fk
		// from the sample object itself.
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
		// Returns true no matter how many rows the delete removed.
		return true;
	}

	@Override
	public void deleteSessionSamplesBySessionId(long session_id) {
		// Same key that executeDeleteSession uses for samples.
		contentResolver.delete(
				SessionSamplesColumns.CONTENT_URI, 
				"session_id_fk=?",
				new String[] { Long.toString(session_id) });
	}
	
	@Override
	public void updateSessionSample(Location gpsSessionSample, long session_id) {
		// The row id comes from a cast to TDTrainerLocation, so a plain Location throws
		// ClassCastException here.
		contentResolver.update(
				SessionSamplesColumns.CONTENT_URI, 
				createContentValues(gpsSessionSample,session_id), 
				"_id=?", 
				new String[] { Long.toString(((TDTrainerLocation) gpsSessionSample).getId()) });
	}

	/**
	 * Altitude, speed, accuracy and bearing are written only when the Location has them, while
	 * latitude and longitude are always written. Extended columns, including _id when it is
	 * non-negative and session_id_fk from the sample's own getSessionId, are written only for a
	 * TDTrainerLocation.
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
		
		// The time passes through SystemUtils.getFixedTime before storage.
		// getSessionSampleIdByTimestamp matches against this stored value.
		values.put("timestamp", SystemUtils.getFixedTime(gpsSessionSample.getTime()));
		
		if (gpsSessionSample.hasAccuracy()) {
			values.put("accuracy", gpsSessionSample.getAccuracy());
		}

		if (gpsSessionSample.hasBearing()) {
			values.put("bearing", gpsSessionSample.getBearing());
		}

		if (gpsSessionSample instanceof TDTrainerLocation) {
			TDTrainerLocation gpsTdtSessionSample = (TDTrainerLocation) gpsSessionSample;
			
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
			
			// The sensor data set is stored in its protobuf byte form. A null set leaves the
			// column out of the values.
			if (gpsTdtSessionSample.getSensorDataSet() != null) {
				values.put("sensor", gpsTdtSessionSample.getSensorDataSet().toByteArray());	
			}
		}

		return values;
	}

	/**
	 * Used by both createSessionSample and the iterator. The caller provides the cached indexes so
	 * that no column name is looked up for each row.
	 */
	private void fillSessionSample(Cursor cursor, CachedSessionSamplesIndexes cachedIndexes, Location gpsSesssionSample) {
		// reset() clears any earlier state in the Location, so a NULL column skipped below ends up
		// unset instead of keeping an old value.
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

		// Extended columns are copied only into a TDTrainerLocation. A plain Location from a
		// factory receives only the standard fields.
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
			
			if (!cursor.isNull(cachedIndexes.sensorIndex)) {
				// A blob that fails to parse is logged and skipped. The rest of the sample is
				// still returned without sensor data.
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
	 * Returns the first row by _id as a sample, or null. The selection arguments may be null for a
	 * clause with no placeholders.
	 */
	private Location findSessionSampleBy(String where, String[] selectionArgs) {
		Cursor cursor = null;
		try {
			// Full projection, because createSessionSample resolves every sample column.
			cursor = contentResolver.query(SessionSamplesColumns.CONTENT_URI, null, where, selectionArgs, "_id");
			return (cursor != null && cursor.moveToNext()) ? createSessionSample(cursor) : null;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Shared sample query. The caller owns and closes the cursor.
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
		// Package-private. Open iterators pick up the new size at their next batch, because they
		// read the field each time.
		this.defaultCursorBatchSize = defaultCursorBatchSize;
	}


	/** Paths **/
	
	@Override
	public Path createPath(Cursor cursor) {
		// All these columns are required. loadPathsCursor's projection lacks several of them, so
		// its rows cannot be passed here.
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

		// NULL columns are skipped and keep the Path defaults.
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
			// speed_average and power_average are read with getInt.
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
		// A null selection marks every path for delayed deletion.
		ContentValues tmpCV = new ContentValues();
		tmpCV.put("to_be_deleted", 1);
		contentResolver
				.update(PathsColumns.CONTENT_URI, tmpCV, null, null);
	}
	
	@Override
	public void executeDeleteAllPaths() {
		// Collects marked paths in _id order. executeDeletePath checks each flag again.
		String[] projection = {"_id"};
		String where = "to_be_deleted=1";
		Cursor cursor = contentResolver.query(
				PathsColumns.CONTENT_URI, projection, where, null, "_id");
		
		if (cursor.moveToFirst()) {
			do {
				// The id is parsed from text. The cursor stays open across the deletes.
				long pathId = Long.parseLong(cursor.getString(0));
				executeDeletePath(pathId);
			} while (cursor.moveToNext());
		} 
		cursor.close();
	}
	
	@Override
	public void markForDeletePath(long pathId) {
		// Marks one path. An unknown id updates nothing.
		ContentValues tmpCV = new ContentValues();
		tmpCV.put("to_be_deleted", 1);
		contentResolver.update(PathsColumns.CONTENT_URI, tmpCV,
						"_id=?",
						new String[] { Long.toString(pathId) });
	}
	
	@Override
	public void executeDeletePath(long pathId) {
		Path currentPath = getPath(pathId);
		
		// A null path, from a negative or unknown id, is skipped, and so is any path without the
		// flag. The order is points, path row, then session references.
		if (currentPath != null && currentPath.getToBeDeleted() == 1) {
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
			// Sessions that used this path get path_id -1, the value getExecutedSessionIDs looks
			// for when justWithoutPath is set.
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
		if (path_id >= 0) {
			// The arguments are bound in order: path id, 11, 10. Any matching session returns
			// false from inside the try, and finally still closes the cursor.
			String where = "path_id=? AND ((session_type=?) OR (session_type=? AND executed=0))";
			
			Cursor cursor = null;
			try {
				cursor = getSessionCursor(null, where, new String[] { Long.toString(path_id), Integer.toString(11), Integer.toString(10) },
						"_id");
				if (cursor != null) {
					if (cursor.moveToNext()) {
						return false;
					}
				}
				
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
			// Reached only when no session blocked deletion. A negative id skips the query and
			// returns false.
			deletable = true;
		}
		return deletable;
	}
	
	@Override
	public List<Path> getAllPaths() {
		// Delegates with 0, so no filter is applied.
		return getAllPaths(0);
	}

	@Override
	public List<Path> getAllPaths(int sync_status) {
		String where = null;

		// Independent ifs for modes 1 to 3. Any other mode returns every path in _id order.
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
		// -3 in session_id is the marker selected here.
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

		// Modes 1 to 5 as in getAllTestIDs. serverSync uses mode 4. The sort may be null.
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
		if (path_id >= 0) {
			Cursor cursor = null;
			try {
				// A negative id skips the query. Only the first row is read.
				cursor = getPathCursor(null, "_id=?",
						new String[] { Long.toString(path_id) },
						"_id");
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


    /* Path methods */
    /* The input is the Id of the session and the output is the Path. */
    @Override
    public Path getPathBySessionId(long sessionId)
    {
        // A negative session id gives null without a query.
        if (sessionId < 0)
            return null;

        Cursor cursor = null;
        try
        {
            /* Query where the id of this session is used, in table paths,
               to link the session to the path. */
            cursor = getPathCursor(null,"session_id=?", new String[]{Long.toString(sessionId)}, "_id");

            // When several paths point at the session, the lowest _id is returned.
            if (cursor == null || !cursor.moveToNext())
                return null;

            return createPath(cursor);
        }
        finally
        {
            if (cursor != null)
                cursor.close();
        }
    }

    @Override
    public long getPathIdByRid(long pathRID)
    {
        // A negative rid gives -1. Otherwise the lowest matching _id, or -1 when nothing matches.
        if(pathRID < 0)
            return -1;

        long pathId = -1;
        String[] projection = new String[] { "_id" };
        String selectionClause = "rid=?";
        String[] selectionArgs = new String[] { Long.toString(pathRID) };
        Cursor cursor = getPathCursor(projection, selectionClause, selectionArgs, "_id");

        if(cursor != null)
        {
            if(cursor.moveToFirst())
            {
                int pathIdCol = cursor.getColumnIndexOrThrow("_id");
                pathId = cursor.getLong(pathIdCol);
            }
            cursor.close();
        }
        return pathId;
    }

    @Override
    public List<Path> getAllPathsForListView()
    {
        // Returns every path in _id order with all columns, the same rows as getAllPaths(0).
        Cursor cursor = getPathCursor(null,null,null,"_id");
        ArrayList<Path> pathList = new ArrayList<Path>();
        if(cursor != null) {
            pathList.ensureCapacity(cursor.getCount());
            if (cursor.moveToFirst()) {
                do {
                    Path path = createPath(cursor);
                    pathList.add(path);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        return pathList;
    }

    @Override
    public Cursor getPathCursor(String selection, String[] selectionArgs, String sortOrder)
    {
        // Public form with a null projection.
        return getPathCursor(null ,selection, selectionArgs, sortOrder);
    }

    private Cursor getPathCursor(String[] projection ,String selection, String[] selectionArgs, String sortOrder)
    {
        // Shared path query. The caller closes the cursor.
        return contentResolver.query(PathsColumns.CONTENT_URI,projection,selection,selectionArgs,sortOrder);
    }

    @Override
    public long getPathRid(long pathId)
    {
        // Returns 0 when there is no path, the same value rid=0 selects.
        Path path = getPath(pathId);
        if(path == null)
            return 0;

        return path.getRid();
    }

    @Override
    public boolean checkPathNameForDuplicates(String chosenName)
    {
        // An empty name returns false without a query, and a null name throws at isEmpty. The
        // match is exact on name and includes paths marked for deletion.
        if(chosenName.isEmpty())
            return false;

        boolean isNameDuplicate = false;
        String[] projection = new String[] { "_id" };
        String selectionClause = "name=?";
        String[] selectionArgs = new String[] { chosenName };

        Cursor cursor = getPathCursor(projection,selectionClause,selectionArgs,"_id");
        if(cursor != null && cursor.getCount() > 0)
        {
            isNameDuplicate = true;
        }
        if(cursor != null)
            cursor.close();
        return isNameDuplicate;
    }

    @Override
    public Loader<Cursor> loadPathsCursor(Context context)
    {
        // Leaves out rid, synctime, to_be_deleted, first_id and last_id, which createPath
        // requires.
        String[] projection = new String[] {
                "_id",
                "session_id",
                "data_ins",
                "data_upd",
                "name",
                "description",
                "elevation_gain",
                "executions_count",
                "time_min",
                "time_average",
                "time_max",
                "distance_total",
                "speed_average",
                "power_average",
                "vote",
                "sport_id_source",
                "privacy",
                "imported"
        };

        Loader<Cursor> pathCursorLoader = new CursorLoader(context,
                PathsColumns.CONTENT_URI,
                projection,
                null,
                null,
                null);

        return pathCursorLoader;
    }

    @Override
    public Uri insertPath(Path path)
    {
        // A negative id lets the provider assign _id.
        return contentResolver.insert(PathsColumns.CONTENT_URI, createContentValues(path));
    }

    @Override
    public void updatePath(Path path)
    {
        // Overwrites all path columns, including to_be_deleted, matched on _id.
        contentResolver.update(PathsColumns.CONTENT_URI, createContentValues(path),
                "_id=?", new String[]{Long.toString(path.getId())});
    }

    private ContentValues createContentValues(Path path)
    {
        ContentValues cv = new ContentValues();

        // _id only when it is non-negative. Every other field is always written.
        if (path.getId() >= 0)
            cv.put("_id", path.getId());

        cv.put("rid", path.getRid());
        cv.put("synctime", path.getSyncTime());
        cv.put("session_id", path.getSessionId());
        cv.put("data_ins", path.getDataIns());
        cv.put("data_upd", path.getDataUpd());
        cv.put("name", path.getName());
        cv.put("description", path.getDescription());
        cv.put("elevation_gain", path.getElevationGain());
        cv.put("executions_count", path.getExecutionsCount());
        cv.put("time_min", path.getTimeMin());
        cv.put("time_average", path.getTimeAvg());
        cv.put("time_max", path.getTimeMax());
        cv.put("distance_total", path.getDistanceTot());
        cv.put("speed_average", path.getSpeedAvg());
        cv.put("power_average", path.getPowerAvg());
        cv.put("vote", path.getVote());
        cv.put("sport_id_source",path.getSportSourceId());
        cv.put("privacy", path.getPrivacy());
        cv.put("imported", path.getImported());
        cv.put("to_be_deleted", path.getToBeDeleted());
        cv.put("first_id", path.getFirstId());
        cv.put("last_id", path.getLastId());

        return cv;
    }

    @Override
    public PathPoint createPathPoint(Cursor cursor)
    {
        // All six columns are required, and loadPathPointsCursor supplies them all.
        int cIndexId = cursor.getColumnIndexOrThrow("_id");
        int cIndexPathId = cursor.getColumnIndexOrThrow("path_id");
        int cIndexLatitude = cursor.getColumnIndexOrThrow("latitude");
        int cIndexLongitude = cursor.getColumnIndexOrThrow("longitude");
        int cIndexAltitude = cursor.getColumnIndexOrThrow("altitude");
        int cIndexPosition = cursor.getColumnIndexOrThrow("position");

        PathPoint pathPoint = new PathPoint();

        // NULL columns are skipped. Altitude is read as an int.
        if (!cursor.isNull(cIndexId))
            pathPoint.setId(cursor.getLong(cIndexId));

        if (!cursor.isNull(cIndexPathId))
            pathPoint.setPathId(cursor.getLong(cIndexPathId));

        if (!cursor.isNull(cIndexLatitude))
            pathPoint.setLatitude(cursor.getDouble(cIndexLatitude));

        if (!cursor.isNull(cIndexLongitude))
            pathPoint.setLongitude(cursor.getDouble(cIndexLongitude));

        if (!cursor.isNull(cIndexAltitude))
            pathPoint.setAltitude(cursor.getInt(cIndexAltitude));

        if(!cursor.isNull(cIndexPosition))
            pathPoint.setPosition(cursor.getInt(cIndexPosition));

        return pathPoint;
    }

    @Override
    public void deleteAllPathPoints()
    {
        // Removes the points of every path.
        contentResolver.delete(PathPointsColumns.CONTENT_URI, null, null);
    }

    @Override
    public void deletePathPointsByPathId(long pathId)
    {
        // Same delete that executeDeletePath runs, without the flag check.
        contentResolver.delete(PathPointsColumns.CONTENT_URI, "path_id=?",
                new String[]{Long.toString(pathId)});
    }

    @Override
    public void deletePathPoint(long pathPointId)
    {
        // Removes one point by _id.
        contentResolver.delete(PathPointsColumns.CONTENT_URI, "_id=?",
                new String[]{Long.toString(pathPointId)});
    }

    @Override
    public List<PathPoint> getAllPathPoints()
    {
        // Sorted by position and then _id, so points with the same position come out in a fixed
        // order.
        Cursor cursor = getPathPointCursor(null, null, null, "position, _id");

        ArrayList<PathPoint> pathPointList = new ArrayList<PathPoint>();
        if(cursor != null)
        {
            pathPointList.ensureCapacity(cursor.getCount());
            if(cursor.moveToFirst())
            {
                do{
                    PathPoint pathPoint = createPathPoint(cursor);
                    pathPointList.add(pathPoint);

                } while(cursor.moveToNext());
            }
            cursor.close();
        }
        return pathPointList;
    }

    @Override
    public List<PathPoint> getAllPathPoints(long pathId)
    {
        // Points of one path in the same position, _id order.
        Cursor cursor = getPathPointCursor(null, "path_id=?",
                new String[]{Long.toString(pathId)}, "position, _id");

        ArrayList<PathPoint> pathPointList = new ArrayList<PathPoint>();
        if(cursor!= null)
        {
            pathPointList.ensureCapacity(cursor.getCount());
            if(cursor.moveToFirst())
            {
                do{
                    PathPoint pathPoint = createPathPoint(cursor);
                    pathPointList.add(pathPoint);

                } while(cursor.moveToNext());
            }
            cursor.close();
        }
        return pathPointList;
    }

    @Override
    public PathPoint getPathPoint(long pathPointId)
    {
        // A negative id gives null. Otherwise the first matching row is returned.
        if (pathPointId < 0)
            return null;

        Cursor cursor = null;
        try{
            cursor = getPathPointCursor(null, "_id=?", new String[]{Long.toString(pathPointId)},
                    "position, _id");

            if(cursor == null || !cursor.moveToNext())
                return null;

            return createPathPoint(cursor);
        }
        finally{
            if(cursor != null)
                cursor.close();
        }
    }


    @Override
    public Cursor getPathPointCursor(String selection, String[] selectionArgs, String sortOrder)
    {
        // Public form with a null projection.
        return getPathPointCursor(null ,selection, selectionArgs, sortOrder);
    }

    private Cursor getPathPointCursor(String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
        // Shared path-point query. The caller closes the cursor.
        return contentResolver.query(PathPointsColumns.CONTENT_URI,projection,selection, selectionArgs, sortOrder);
    }

    @Override
    public Loader<Cursor> loadPathPointsCursor(Context context, long pathId)
    {
        // Lists every column createPathPoint reads. The bound path_id argument restricts the
        // loader to one path.
        String[] projection = new String[] {
                "_id",
                "path_id",
                "latitude",
                "longitude",
                "altitude",
                "position"
        };

        Loader<Cursor> pathPointsCursorLoader = new CursorLoader(context,
                PathPointsColumns.CONTENT_URI,
                projection,
                "path_id=?",
                new String[]{Long.toString(pathId)},
                null);

        return pathPointsCursorLoader;
    }

    @Override
    public Uri insertPathPoint(PathPoint pathPoint)
    {
        // A negative id lets the provider assign _id.
        return contentResolver.insert(PathPointsColumns.CONTENT_URI, createContentValues(pathPoint));
    }

    @Override
    public void updatePathPoint(PathPoint pathPoint)
    {
        // Overwrites the point row matched on _id.
        contentResolver.update(PathPointsColumns.CONTENT_URI,createContentValues(pathPoint),
                "_id=?", new String[]{Long.toString(pathPoint.getId())});
    }

    private ContentValues createContentValues(PathPoint pathPoint)
    {
        ContentValues cv = new ContentValues();

        // _id only when it is non-negative.
        if (pathPoint.getId() >= 0)
            cv.put("_id", pathPoint.getId());

        cv.put("path_id", pathPoint.getPathId());
        cv.put("latitude", pathPoint.getLatitude());
        cv.put("longitude", pathPoint.getLongitude());
        cv.put("altitude", pathPoint.getAltitude());
        cv.put("position", pathPoint.getPosition());

        return cv;
    }

    /* SessionModel Methods */
    @Override
    public SessionModel createSessionModel(Cursor cursor)
    {
        // All eleven columns are required. loadSessionModelsCursor lacks rid, synctime,
        // to_be_deleted, first_id and last_id.
        int cIndexId = cursor.getColumnIndexOrThrow("_id");
        int cIndexRid = cursor.getColumnIndexOrThrow("rid");
        int cIndexSynctime = cursor.getColumnIndexOrThrow("synctime");
        int cIndexDataIns = cursor.getColumnIndexOrThrow("data_ins");
        int cIndexName = cursor.getColumnIndexOrThrow("name");
        int cIndexDuration = cursor.getColumnIndexOrThrow("duration");
        int cIndexEffortEstimation = cursor.getColumnIndexOrThrow("effort_estimation");
        int cIndexToBeDeleted = cursor.getColumnIndexOrThrow("to_be_deleted");
        int cIndexSubsessionsCount = cursor.getColumnIndexOrThrow("subsessions_count");
        int cIndexFirstId = cursor.getColumnIndexOrThrow("first_id");
        int cIndexLastId = cursor.getColumnIndexOrThrow("last_id");


        SessionModel sessionModel = new SessionModel();

        // NULL columns are skipped and keep the SessionModel defaults.
        if (!cursor.isNull(cIndexId))
            sessionModel.setId(cursor.getLong(cIndexId));

        if (!cursor.isNull(cIndexRid))
            sessionModel.setRid(cursor.getLong(cIndexRid));

        if (!cursor.isNull(cIndexSynctime))
            sessionModel.setSynctime(cursor.getLong(cIndexSynctime));

        if (!cursor.isNull(cIndexDataIns))
            sessionModel.setDataIns(cursor.getLong(cIndexDataIns));

        if (!cursor.isNull(cIndexName))
            sessionModel.setName(cursor.getString(cIndexName));

        if(!cursor.isNull(cIndexDuration))
            sessionModel.setDuration(cursor.getInt(cIndexDuration));

        if(!cursor.isNull(cIndexEffortEstimation))
            sessionModel.setEffortEstimation(cursor.getInt(cIndexEffortEstimation));

        if(!cursor.isNull(cIndexToBeDeleted))
            sessionModel.setToBeDeleted(cursor.getInt(cIndexToBeDeleted));

        if(!cursor.isNull(cIndexSubsessionsCount))
            sessionModel.setSubsessionsCount(cursor.getInt(cIndexSubsessionsCount));

        if(!cursor.isNull(cIndexFirstId))
            sessionModel.setFirstId(cursor.getLong(cIndexFirstId));

        if(!cursor.isNull(cIndexLastId))
            sessionModel.setLastId(cursor.getLong(cIndexLastId));

        return sessionModel;
    }

    @Override
    public void markForDeleteAllSessionModels()
    {
        // A null selection marks every session model.
        ContentValues cv = new ContentValues();
        cv.put("to_be_deleted", 1);

        contentResolver.update(SessionModelsColumns.CONTENT_URI, cv, null, null);
    }

    @Override
    public void executeDeleteAllSessionModels()
    {
        /* For each SessionModel with to_be_deleted = 1 call executeDeleteSessionModel() */
        String[] projection = new String[] {
                "_id"
        };
        // Collects marked session models in _id order. executeDeleteSessionModel checks each one
        // again.
        String selectionClause = "to_be_deleted=1";
        Cursor cursor = contentResolver.query(SessionModelsColumns.CONTENT_URI, projection,
                selectionClause, null, "_id");

        if (cursor.moveToFirst())
        {
            do {
                long sessionModelToBeDeleted = Long.parseLong(cursor.getString(0));
                executeDeleteSessionModel(sessionModelToBeDeleted);

            } while (cursor.moveToNext());
        }
        cursor.close();
    }

    @Override
    public void markForDeleteSessionModel(long sessionModelId)
    {
        // Marks one session model. An unknown id updates nothing.
        ContentValues cv = new ContentValues();
        cv.put("to_be_deleted", 1);

        String selectionClause = "_id=?";
        String[] selectionArgs = new String[]{Long.toString(sessionModelId)};

        contentResolver.update(SessionModelsColumns.CONTENT_URI, cv, selectionClause, selectionArgs);
    }

    @Override
    public void executeDeleteSessionModel(long sessionModelId)
    {
        /* Read the SessionModel's to_be_deleted flag and delete it and its subsessions if = 1 */
        SessionModel sessionModelToBeDeleted = getSessionModel(sessionModelId);

        // In the session-model subsession table, session_id holds the session model id, which is
        // why the delete below matches on session_id.
        if(sessionModelToBeDeleted.getToBeDeleted() == 1)
        {
            /* Delete the Session-Model Subsessions */
            contentResolver.delete(SessionModelSubsessionsColumns.CONTENT_URI,
                    "session_id=?",
                    new String[]{Long.toString(sessionModelId)});

            /* Delete the actual SessionModel */
            contentResolver.delete(SessionModelsColumns.CONTENT_URI,
                    "_id=?", new String[]{Long.toString(sessionModelId)});

            /* Set the reference to this SessionModel in its children Sessions to -2,
                indicator for orphaned children sessions */
            ContentValues cv = new ContentValues();
            // The cast makes the value a Long, like the other reference resets in this class.
            cv.put("session_model_id", (long) -2);

            String selectionClause = "session_model_id=?";
            String[] selectionArgs = new String[] {Long.toString(sessionModelId)};
            // Sessions created from the model stay but point at -2.
            contentResolver.update(SessionsColumns.CONTENT_URI, cv, selectionClause, selectionArgs);

        }
    }

    @Override
    public List<SessionModel> getAllSessionModels()
    {
        // Delegates with 0, so no filter is applied.
        return getAllSessionModels(0);
    }

    @Override
    public List<SessionModel> getAllSessionModels(int sync_status)
    {
        /* The sync_status parameter can be: 1 for only_unsynced_models,
        2 for only_non_synced_models and 3 for only_synced */
        String selectionClause = null;
        // Independent ifs for modes 1 to 3. Any other value returns every model in _id order.
        if (sync_status == 1 )
            selectionClause = "rid=0";
        if (sync_status == 2)
            selectionClause = "synctime=-1";
        if (sync_status == 3)
            selectionClause = "rid!=0 and synctime!=-1";

        Cursor cursor = getSessionModelCursor(null, selectionClause, null, "_id");

        ArrayList<SessionModel> sessionModelList = new ArrayList<SessionModel>();
        if(cursor != null)
        {
            sessionModelList.ensureCapacity(cursor.getCount());
            if(cursor.moveToFirst())
            {
                do {
                    SessionModel sessionModel = createSessionModel(cursor);
                    sessionModelList.add(sessionModel);

                } while(cursor.moveToNext());
            }
            cursor.close();
        }

        return sessionModelList;
    }

    @Override
    public List<Long> getAllSessionModelIDs(int sync_status, String sortOrder)
    {
        /* The sync_status parameter can be: 1 for only_unsynced_models, 2 for only_non_synced_models
        * 3 for only_synced, 4 for to be deleted, 5 for non to be deleted */
        String[] projection = new String[]{"_id"};

        String selectionClause = null;
        if (sync_status == 1)
            selectionClause = "rid=0";
        else if (sync_status == 2)
            selectionClause = "synctime=-1";
        else if (sync_status == 3)
            selectionClause = "rid!=0 and synctime!=-1";
        else if(sync_status == 4)
            selectionClause = "to_be_deleted=1";
        else if(sync_status == 5)
            selectionClause = "to_be_deleted!=1";

        // Modes 1 to 5 as in getAllTestIDs, with the caller's sort order.
        Cursor cursor = getSessionModelCursor(projection, selectionClause, null, sortOrder);

        ArrayList<Long> sessionModelIDList = new ArrayList<Long>();
        if(cursor != null)
        {
            sessionModelIDList.ensureCapacity(cursor.getCount());
            if(cursor.moveToFirst())
            {
                do {
                    long sessionModelID = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
                    sessionModelIDList.add(sessionModelID);

                } while(cursor.moveToNext());
            }
            cursor.close();
        }

        return sessionModelIDList;
    }

    @Override
    public SessionModel getSessionModel(long sessionModelId)
    {
        // A negative id gives null. A missing row also gives null, and finally closes the cursor.
        if (sessionModelId < 0)
            return null;

        Cursor cursor = null;
        try{
            cursor = getSessionModelCursor(null, "_id=?", new String[]{Long.toString(sessionModelId)}, "_id");

            if(cursor == null || !cursor.moveToNext())
                return null;

            return createSessionModel(cursor);
        }
        finally{
            if(cursor != null)
                cursor.close();
        }
    }

    @Override
    public Cursor getSessionModelCursor(String selection, String[] selectionArgs, String sortOrder)
    {
        // Public form with a null projection.
        return getSessionModelCursor(null ,selection, selectionArgs, sortOrder);
    }

    @Override
    public long getSessionModelIdByRid (long sessionModelRID)
    {
        // A negative rid gives -1. Otherwise the lowest matching _id, or -1 when nothing matches.
        if(sessionModelRID < 0)
            return -1;

        long sessionModelId = -1;
        String[] projection = new String[] { "_id" };
        String selectionClause = "rid=?";
        String[] selectionArgs = new String[] { Long.toString(sessionModelRID) };
        Cursor cursor = getSessionModelCursor(projection, selectionClause, selectionArgs, "_id");

        if(cursor != null)
        {
            if(cursor.moveToFirst())
            {
                int sessionModelIdCol = cursor.getColumnIndexOrThrow("_id");
                sessionModelId = cursor.getLong(sessionModelIdCol);
            }
            cursor.close();
        }
        return sessionModelId;
    }

    @Override
    public long getSessionModelRID(long sessionModelId)
    {
        // 0 when there is no model, the same value rid=0 selects.
        SessionModel sessionModel = getSessionModel(sessionModelId);
        if(sessionModel == null)
            return 0;

        return sessionModel.getRid();
    }

    @Override
    public boolean checkSessionModelNameForDuplicates(String chosenName)
    {
        // An empty name returns false without a query. The match is exact on name and includes
        // marked models.
        if(chosenName.isEmpty())
            return false;

        boolean isNameDuplicate = false;

        String[] projection = new String[] { "_id" };
        String selectionClause = "name=?";
        String[] selectionArgs = new String[] { chosenName };

        Cursor cursor = getSessionModelCursor(projection, selectionClause, selectionArgs, "_id");

        if(cursor != null && cursor.getCount() > 0)
            isNameDuplicate = true;

        if(cursor != null)
            cursor.close();

        return isNameDuplicate;
    }

    @Override
    public Loader<Cursor> loadSessionModelsCursor(Context context)
    {
        // Leaves out rid, synctime, to_be_deleted, first_id and last_id, which createSessionModel
        // requires.
        String[] projection = new String[] {
                "_id",
                "data_ins",
                "name",
                "duration",
                "effort_estimation",
                "subsessions_count"
        };

        Loader<Cursor> sessionModelCursorLoader = new CursorLoader(context,
                SessionModelsColumns.CONTENT_URI,
                projection,
                null,
                null,
                null);

        return sessionModelCursorLoader;
    }

    @Override
    public Uri insertSessionModel(SessionModel sessionModel)
    {
        // A negative id lets the provider assign _id.
        return contentResolver.insert(SessionModelsColumns.CONTENT_URI, createContentValues(sessionModel));
    }

    @Override
    public void updateSessionModel(SessionModel sessionModel)
    {
        // Overwrites all model columns, including to_be_deleted.
        contentResolver.update(SessionModelsColumns.CONTENT_URI, createContentValues(sessionModel),
                "_id=?", new String[]{Long.toString(sessionModel.getId())});
    }

    private ContentValues createContentValues(SessionModel sessionModel) {
        final ContentValues values = new ContentValues();

        // _id only when it is non-negative.
        if (sessionModel.getId() >= 0) {
            values.put("_id", sessionModel.getId());
        }

        values.put("rid", sessionModel.getRid());
        values.put("synctime", sessionModel.getSynctime());
        values.put("data_ins", sessionModel.getDataIns());

        values.put("name", sessionModel.getName());
        values.put("duration", sessionModel.getDuration());
        values.put("effort_estimation", sessionModel.getEffortEstimation());
        values.put("to_be_deleted", sessionModel.getToBeDeleted());

        values.put("subsessions_count", sessionModel.getSubsessionsCount());
        values.put("first_id", sessionModel.getFirstId());
        values.put("last_id", sessionModel.getLastId());

        return values;
    }

    /**
     * Utility method to query the content provider and initialize the
     * session model cursors.
     * @param projection The projection of the cursor
     * @param selection The selection of the cursor
     * @param selectionArgs The selection arguments
     * @param sortOrder The sort order of the cursor
     * @return The cursor containing the queried data.
     */
    private Cursor getSessionModelCursor(
            String[] projection,
            String selection,
            String[] selectionArgs,
            String sortOrder) {
        // The caller owns the cursor.
        return contentResolver.query(
                SessionModelsColumns.CONTENT_URI,
                projection,
                selection,
                selectionArgs,
                sortOrder);
    }

    /**
     * Create an SubsessionModel object from a cursor object.
     * @param cursor A cursor containing a set of columns with subsession model data
     * @return A newly created SubsessionModel object.
     */
    @Override
    public SubsessionModel createSubsessionModel(Cursor cursor) {
        // All twelve columns are required. loadSubsessionModelsCursor lacks synctime and
        // to_be_deleted.
        final int idIdx = cursor.getColumnIndexOrThrow("_id");

        final int ridIdx = cursor.getColumnIndexOrThrow("rid");
        final int synctimeIdx = cursor.getColumnIndexOrThrow("synctime");

        final int nameIdx = cursor.getColumnIndexOrThrow("name");
        final int descriptionIdx = cursor.getColumnIndexOrThrow("description");
        final int subsessionTypeIdx = cursor.getColumnIndexOrThrow("subsession_type");
        final int subsessionValueMinIdx = cursor.getColumnIndexOrThrow("subsession_value_min");
        final int subsessionValueMaxIdx = cursor.getColumnIndexOrThrow("subsession_value_max");
        final int subsessionValueBisMinIdx = cursor.getColumnIndexOrThrow("subsession_value_bis_min");
        final int subsessionValueBisMaxIdx = cursor.getColumnIndexOrThrow("subsession_value_bis_max");
        final int durationIdx = cursor.getColumnIndexOrThrow("duration");
        final int statusIdx = cursor.getColumnIndexOrThrow("status");
        final int toBeDeletedIdx = cursor.getColumnIndexOrThrow("to_be_deleted");

        final SubsessionModel subsessionModel = new SubsessionModel();

        if (!cursor.isNull(idIdx)) {
            subsessionModel.setId(cursor.getLong(idIdx));
        }

        if (!cursor.isNull(ridIdx)) {
            subsessionModel.setRid(cursor.getLong(ridIdx));
        }
        if (!cursor.isNull(synctimeIdx)) {
            subsessionModel.setSynctime(cursor.getLong(synctimeIdx));
        }

        if (!cursor.isNull(nameIdx)) {
            subsessionModel.setName(cursor.getString(nameIdx));
        }
        if (!cursor.isNull(descriptionIdx)) {
            subsessionModel.setDescription(cursor.getString(descriptionIdx));
        }
        if (!cursor.isNull(subsessionTypeIdx)) {
            subsessionModel.setSubsessionType(cursor.getInt(subsessionTypeIdx));
        }
        if (!cursor.isNull(subsessionValueMinIdx)) {
            subsessionModel.setSubsessionValueMin(cursor.getFloat(subsessionValueMinIdx));
        }
        if (!cursor.isNull(subsessionValueMaxIdx)) {
            subsessionModel.setSubsessionValueMax(cursor.getFloat(subsessionValueMaxIdx));
        }
        if (!cursor.isNull(subsessionValueBisMinIdx)) {
            subsessionModel.setSubsessionValueBisMin(cursor.getFloat(subsessionValueBisMinIdx));
        }
        if (!cursor.isNull(subsessionValueBisMaxIdx)) {
            subsessionModel.setSubsessionValueBisMax(cursor.getFloat(subsessionValueBisMaxIdx));
        }
        if (!cursor.isNull(durationIdx)) {
            subsessionModel.setDuration(cursor.getInt(durationIdx));
        }
        if (!cursor.isNull(statusIdx)) {
            subsessionModel.setStatus(cursor.getInt(statusIdx));
        }
        if (!cursor.isNull(toBeDeletedIdx)) {
            subsessionModel.setToBeDeleted(cursor.getInt(toBeDeletedIdx));
        }
        return subsessionModel;
    }

    @Override
    public void markForDeleteAllSubsessionModels() {
        // Every subsession model is marked. executeDeleteAllSubsessionModels removes them.
        final ContentValues values = new ContentValues();
        values.put("to_be_deleted", 1);
        // A null selection marks every row
        contentResolver.update(SubsessionModelsColumns.CONTENT_URI, values, null, null);
    }

    @Override
    public void executeDeleteAllSubsessionModels() {
        final String[] projection = {
                "_id"
        };
        // Marked rows in _id order. Each one is checked again by executeDeleteSubsessionModel.
        final String selection = "to_be_deleted=1";
        final Cursor cursor = contentResolver.query(SubsessionModelsColumns.CONTENT_URI, projection, selection, null, "_id");
        if (cursor.moveToFirst()) {
            do {
                final long subsessionModelId = Long.parseLong(cursor.getString(0));
                executeDeleteSubsessionModel(subsessionModelId);
            } while (cursor.moveToNext());
        }
        cursor.close();
    }

    @Override
    public void markForDeleteSubsessionModel(long subsessionModelId) {
        // Marks one subsession model. An unknown id updates nothing.
        final ContentValues values = new ContentValues();
        values.put("to_be_deleted", 1);
        final String selection = "_id=?";
        final String[] selectionArgs = {Long.toString(subsessionModelId)};
        contentResolver.update(SubsessionModelsColumns.CONTENT_URI, values, selection, selectionArgs);
    }

    @Override
    public void executeDeleteSubsessionModel(long subsessionModelId) {
        final SubsessionModel subsessionModel = getSubsessionModel(subsessionModelId);
        // Only the model row itself is deleted. Unlike executeDeleteSessionModel, no child rows
        // are removed; references in session-model subsessions and in subsessions are redirected
        // to -2 instead.
        if (subsessionModel.getToBeDeleted() == 1) {
            // 1. Delete SubsessionModel
            final String selection = "_id=?";
            final String[] selectionArgs = {Long.toString(subsessionModelId)};
            contentResolver.delete(SubsessionModelsColumns.CONTENT_URI, selection, selectionArgs);
            // 2. Set subsession_model_id = -2 in the session model subsessions
            {
                // The two blocks each declare their own value object, so the names can repeat
                // without clashing.
                final ContentValues value = new ContentValues();
                value.put("subsession_model_id", -2L);
                final String selectionString = "subsession_model_id=?";
                final String[] selectionArray = {Long.toString(subsessionModelId)};
                // Session-model subsessions built from this model keep their rows but lose the
                // link.
                contentResolver.update(SessionModelSubsessionsColumns.CONTENT_URI, value, selectionString, selectionArray);
            }
            // 3. Set subsession_model_id = -2 in the subsessions
            {
                final ContentValues value = new ContentValues();
                value.put("subsession_model_id", -2L);
                final String selection2 = "subsession_model_id=?";
                final String[] selectionArgs2 = {Long.toString(subsessionModelId)};
                // Subsessions of recorded sessions get the same -2 reference.
                contentResolver.update(SubsessionsColumns.CONTENT_URI, value, selection2, selectionArgs2);
            }
        }
    }

    @Override
    public List<SubsessionModel> getAllSubsessionModels() {
        // Delegates with 0, so no filter is applied.
        return getAllSubsessionModels(0);
    }

    @Override
    public List<SubsessionModel> getAllSubsessionModels(int sync_status) {
        String selection = null;
        // Independent ifs for modes 1 to 3. Any other value returns every model in _id order.
        if (sync_status == 1) {
            selection = "rid=0";
        }
        if (sync_status == 2) {
            selection = "synctime=-1";
        }
        if (sync_status == 3) {
            selection = "rid!=0 and synctime!=-1";
        }


        final Cursor cursor = getSubsessionModelCursor(null, selection, null, "_id");
        final ArrayList<SubsessionModel> subsessionModels = new ArrayList<SubsessionModel>();

        if (cursor != null) {
            subsessionModels.ensureCapacity(cursor.getCount());
            if (cursor.moveToFirst()) {
                do {
                    subsessionModels.add(createSubsessionModel(cursor));
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return subsessionModels;
    }

    @Override
    public List<Long> getAllSubsessionModelIDs(int sync_status, String sortOrder) {
        final String[] projection = {"_id"};

        String selection = null;
        // Else-if chain over modes 1 to 5, the same selections as the other ID methods.
        if (sync_status == 1) {
            selection = "rid=0";
        }
        else
        if (sync_status == 2) {
            selection = "synctime=-1";
        }
        else
        if (sync_status == 3) {
            selection = "rid!=0 and synctime!=-1";
        }
        else
        if (sync_status == 4) {
            selection = "to_be_deleted=1";
        }
        else
        if (sync_status == 5) {
            selection = "to_be_deleted!=1";
        }

        final Cursor cursor = getSubsessionModelCursor(projection, selection, null, sortOrder);
        final ArrayList<Long> subsessionModelIds = new ArrayList<Long>();

        if (cursor != null) {
            subsessionModelIds.ensureCapacity(cursor.getCount());
            if (cursor.moveToFirst()) {
                do {
                    subsessionModelIds.add(cursor.getLong(cursor.getColumnIndexOrThrow("_id")));
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return subsessionModelIds;
    }

    @Override
    public SubsessionModel getSubsessionModel(long subsessionModelId) {
        SubsessionModel subsessionModel = null;
        // A negative id skips the query and returns null.
        if (subsessionModelId >= 0) {
            Cursor cursor = null;
            try {
                cursor = getSubsessionModelCursor(
                        null,
                        "_id=?",
                        new String[]{ Long.toString(subsessionModelId) },
                        "_id");
                if (cursor != null && cursor.moveToNext()) {
                    subsessionModel = createSubsessionModel(cursor);
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return subsessionModel;
    }

    @Override
    public Cursor getSubsessionModelCursor(String selection, String[] selectionArgs, String sortOrder) {
        // Public form with a null projection.
        return getSubsessionModelCursor(null, selection, selectionArgs, sortOrder);
    }

    @Override
    public long getSubsessionModelIdByRid(long subsessionModelRid) {
        long subsessionModelId = -1l;
        // A negative rid skips the query and returns -1.
        if (subsessionModelRid >= 0) {
            final String[] projection = {
                    "_id"
            };
            final String selection = "rid=?";
            final String[] selectionArgs = {Long.toString(subsessionModelRid)};
            final Cursor cursor = getSubsessionModelCursor(projection, selection, selectionArgs, "_id");
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    subsessionModelId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
                }
                cursor.close();
            }
        }
        return subsessionModelId;
    }

    @Override
    public long getSubsessionModelRID(long subsessionModelId) {
        // 0 when there is no model, the same value rid=0 selects.
        final SubsessionModel subsessionModel = getSubsessionModel(subsessionModelId);
        if (subsessionModel == null) {
            return 0;
        }
        else {
            return subsessionModel.getRid();
        }
    }

    @Override
    public boolean checkSubsessionModelNameForDuplicates(String chosenName) {
        // An empty name returns false without a query. The cursor is closed before a match is
        // reported.
        if (!chosenName.isEmpty()) {
            final String[] projection = {
                    "_id"
            };
            final String selection = "name=?";
            final String[] selectionArgs = {chosenName};
            final Cursor cursor = getSubsessionModelCursor(projection, selection, selectionArgs, "_id");
            if (cursor != null) {
                final boolean found = cursor.getCount() > 0;
                cursor.close();
                if (found) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public Loader<Cursor> loadSubsessionModelsCursor(Context context) {
        // Leaves out synctime and to_be_deleted, which createSubsessionModel requires.
        final String[] projection = {
                "_id",

                "rid",

                "name",
                "description",
                "subsession_type",
                "subsession_value_min",
                "subsession_value_max",
                "subsession_value_bis_min",
                "subsession_value_bis_max",
                "duration",

                "status"
        };
        final Loader<Cursor> cursorLoader = new CursorLoader(
                context,
                SubsessionModelsColumns.CONTENT_URI,
                projection,
                null,
                null,
                null);
        return cursorLoader;
    }

    @Override
    public Uri insertSubsessionModel(SubsessionModel session) {
        // A negative id lets the provider assign _id.
        return contentResolver.insert(
                SubsessionModelsColumns.CONTENT_URI,
                createContentValues(session));
    }

    @Override
    public void updateSubsessionModel(SubsessionModel subsessionModel) {
        final String selection = "_id=?";
        final String[] selectionArgs = {Long.toString(subsessionModel.getId())};
        // Overwrites all columns of the row matched on _id.
        contentResolver.update(
                SubsessionModelsColumns.CONTENT_URI,
                createContentValues(subsessionModel),
                selection,
                selectionArgs);
    }

    /**
     * Create a ContentValues from a (single) SubsessionModel.
     * @param subsessionModel The subsessionModel
     * @return new ContentValues object.
     */
    private ContentValues createContentValues(SubsessionModel subsessionModel) {
        // _id only when it is non-negative.
        final ContentValues values = new ContentValues();

        if (subsessionModel.getId() >= 0) {
            values.put("_id", subsessionModel.getId());
        }

        values.put("rid", subsessionModel.getRid());
        values.put("synctime", subsessionModel.getSynctime());

        values.put("name", subsessionModel.getName());
        values.put("description", subsessionModel.getDescription());
        values.put("subsession_type", subsessionModel.getSubsessionType());
        values.put("subsession_value_min", subsessionModel.getSubsessionValueMin());
        values.put("subsession_value_max", subsessionModel.getSubsessionValueMax());
        values.put("subsession_value_bis_min", subsessionModel.getSubsessionValueBisMin());
        values.put("subsession_value_bis_max", subsessionModel.getSubsessionValueBisMax());
        values.put("duration", subsessionModel.getDuration());
        values.put("status", subsessionModel.getStatus());
        values.put("to_be_deleted", subsessionModel.getToBeDeleted());

        return values;
    }

    /**
     * Utility method to query the content provider and initialize the
     * subsession model cursors.
     * @param projection The projection of the cursor
     * @param selection The selection of the cursor
     * @param selectionArgs The selection arguments
     * @param sortOrder The sort order of the cursor
     * @return The cursor containing the queried data.
     */
    private Cursor getSubsessionModelCursor(
            String[] projection,
            String selection,
            String[] selectionArgs,
            String sortOrder) {
        // The caller owns the cursor.
        return contentResolver.query(
                SubsessionModelsColumns.CONTENT_URI,
                projection,
                selection,
                selectionArgs,
                sortOrder);
    }

    /**
     * Create an SessionModelSubsession object from a cursor object.
     * @param cursor A cursor containing a set of columns with session model subsession data
     * @return A newly created SessionModelSubsession object.
     */
    @Override
    public SessionModelSubsession createSessionModelSubsession(Cursor cursor) {
        // Every one of these columns is required. loadSessionModelSubsessionsCursor lacks rid and
        // synctime.
        final int idIdx = cursor.getColumnIndexOrThrow("_id");

        final int ridIdx = cursor.getColumnIndexOrThrow("rid");
        final int synctimeIdx = cursor.getColumnIndexOrThrow("synctime");
        // The session_id column is read into setSessionModelId: in this table it holds a session
        // model id.
        final int sessionModelIdIdx = cursor.getColumnIndexOrThrow("session_id");

        final int subsessionModelIdIdx = cursor.getColumnIndexOrThrow("subsession_model_id");
        final int nameIdx = cursor.getColumnIndexOrThrow("name");
        final int descriptionIdx = cursor.getColumnIndexOrThrow("description");
        final int subsessionTypeIdx = cursor.getColumnIndexOrThrow("subsession_type");
        final int subsessionValueMinIdx = cursor.getColumnIndexOrThrow("subsession_value_min");
        final int subsessionValueMaxIdx = cursor.getColumnIndexOrThrow("subsession_value_max");
        final int subsessionValueBisMinIdx = cursor.getColumnIndexOrThrow("subsession_value_bis_min");
        final int subsessionValueBisMaxIdx = cursor.getColumnIndexOrThrow("subsession_value_bis_max");
        final int durationIdx = cursor.getColumnIndexOrThrow("duration");
        final int positionIdx = cursor.getColumnIndexOrThrow("position");
        final int addingIdx = cursor.getColumnIndexOrThrow("adding");
        final int removingIdx = cursor.getColumnIndexOrThrow("removing");

        SessionModelSubsession sessionModelSub = new SessionModelSubsession();

        if (!cursor.isNull(idIdx)) {
            sessionModelSub.setId(cursor.getLong(idIdx));
        }

        if (!cursor.isNull(ridIdx)) {
            sessionModelSub.setRid(cursor.getLong(ridIdx));
        }
        if (!cursor.isNull(synctimeIdx)) {
            sessionModelSub.setSynctime(cursor.getLong(synctimeIdx));
        }
        if (!cursor.isNull(sessionModelIdIdx)) {
            sessionModelSub.setSessionModelId(cursor.getLong(sessionModelIdIdx));
        }

        if (!cursor.isNull(subsessionModelIdIdx)) {
            sessionModelSub.setSubsessionModelId(cursor.getLong(subsessionModelIdIdx));
        }
        if (!cursor.isNull(nameIdx)) {
            sessionModelSub.setName(cursor.getString(nameIdx));
        }
        if (!cursor.isNull(descriptionIdx)) {
            sessionModelSub.setDescription(cursor.getString(descriptionIdx));
        }
        if (!cursor.isNull(subsessionTypeIdx)) {
            sessionModelSub.setSubsessionType(cursor.getInt(subsessionTypeIdx));
        }
        if (!cursor.isNull(subsessionValueMinIdx)) {
            sessionModelSub.setSubsessionValueMin(cursor.getFloat(subsessionValueMinIdx));
        }
        if (!cursor.isNull(subsessionValueMaxIdx)) {
            sessionModelSub.setSubsessionValueMax(cursor.getFloat(subsessionValueMaxIdx));
        }
        if (!cursor.isNull(subsessionValueBisMinIdx)) {
            sessionModelSub.setSubsessionValueBisMin(cursor.getFloat(subsessionValueBisMinIdx));
        }
        if (!cursor.isNull(subsessionValueBisMaxIdx)) {
            sessionModelSub.setSubsessionValueBisMax(cursor.getFloat(subsessionValueBisMaxIdx));
        }
        if (!cursor.isNull(durationIdx)) {
            sessionModelSub.setDuration(cursor.getInt(durationIdx));
        }
        if (!cursor.isNull(positionIdx)) {
            sessionModelSub.setPosition(cursor.getInt(positionIdx));
        }
        if (!cursor.isNull(addingIdx)) {
            sessionModelSub.setAdding(cursor.getInt(addingIdx));
        }
        if (!cursor.isNull(removingIdx)) {
            sessionModelSub.setRemoving(cursor.getInt(removingIdx));
        }
        return sessionModelSub;
    }

    @Override
    public void deleteAllSessionModelSubsessions() {
        // Removes every session-model subsession.
        contentResolver.delete(SessionModelSubsessionsColumns.CONTENT_URI, null, null);
    }

    @Override
    public void deleteSessionModelSubsession(long sessionModelSubId) {
        // Removes one row by _id.
        contentResolver.delete(SessionModelSubsessionsColumns.CONTENT_URI,
                "_id=?",
                new String[]{Long.toString(sessionModelSubId)});
    }

    @Override
    public void deleteUnlinkedSessionModelSubsessions() {
        // Removes rows whose session_id equals SessionModel.NO_SESSION_MODEL.
        contentResolver.delete(SessionModelSubsessionsColumns.CONTENT_URI,
                "session_id=?",
                new String[]{Long.toString(SessionModel.NO_SESSION_MODEL)});
    }

    @Override
    public void deleteSessionModelSubsessionsBySessionModelId(long sessionModelId) {
        // Same delete that executeDeleteSessionModel performs, without the flag check.
        contentResolver.delete(SessionModelSubsessionsColumns.CONTENT_URI,
                "session_id=?",
                new String[]{Long.toString(sessionModelId)});
    }

    @Override
    public List<SessionModelSubsession> getAllSessionModelSubsessions() {
        // Delegates with 0, so no filter is applied.
        return getAllSessionModelSubsessions(0);
    }

    @Override
    public List<SessionModelSubsession> getAllSessionModelSubsessions(int sync_status) {
        String selection = null;
        // Independent ifs for modes 1 to 3. Any other value returns every row in _id order.
        if (sync_status == 1) {
            selection = "rid=0";
        }
        if (sync_status == 2) {
            selection = "synctime=-1";
        }
        if (sync_status == 3) {
            selection = "rid!=0 and synctime!=-1";
        }

        final Cursor cursor = getSessionModelSubsessionCursor(null, selection, null, "_id");
        final ArrayList<SessionModelSubsession> sessionModelSubs = new ArrayList<SessionModelSubsession>();

        if (cursor != null) {
            sessionModelSubs.ensureCapacity(cursor.getCount());
            if (cursor.moveToFirst()) {
                do {
                    sessionModelSubs.add(createSessionModelSubsession(cursor));
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return sessionModelSubs;
    }

    @Override
    public List<SessionModelSubsession> getSessionModelSubsessions(long sessionModelId) {
        final String selection = "session_id=?";
        final String[] selectionArgs = { Long.toString(sessionModelId) };

        // Ordered by position, so the list follows the model's layout rather than insertion order.
        final Cursor cursor = getSessionModelSubsessionCursor(null, selection, selectionArgs, "position");
        final ArrayList<SessionModelSubsession> sessionModelSubs = new ArrayList<SessionModelSubsession>();

        if (cursor != null) {
            sessionModelSubs.ensureCapacity(cursor.getCount());
            if (cursor.moveToFirst()) {
                do {
                    sessionModelSubs.add(createSessionModelSubsession(cursor));
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return sessionModelSubs;
    }

    @Override
    public List<SessionModelSubsession> getSessionModelSubsessionsJustRemoved(long sm_id) {
        // Rows of one model with removing=1, in _id order.
        String selection = "session_id=? and removing=1";
        String[] selection_arg = new String[] {Long.toString(sm_id)};
        Cursor cursor = getSessionModelSubsessionCursor(null, selection, selection_arg, "_id");
        ArrayList<SessionModelSubsession> list = new ArrayList<>();
        if(cursor != null) {
            list.ensureCapacity(cursor.getCount());
            if (cursor.moveToFirst()) {
                do {
                    SessionModelSubsession sessionModelSub = createSessionModelSubsession(cursor);
                    list.add(sessionModelSub);
                }
                while (cursor.moveToNext());
            }
            cursor.close();
        }
        return list;
    }

    @Override
    public List<SessionModelSubsession> getSessionModelSubsessionsJustAdded(long sm_id) {
        // Rows of one model with adding=1, in _id order.
        String selection = "session_id=? and adding=1";
        String[] selection_arg = new String[] {Long.toString(sm_id)};
        Cursor cursor = getSessionModelSubsessionCursor(null, selection, selection_arg, "_id");
        ArrayList<SessionModelSubsession> list = new ArrayList<>();
        if(cursor != null) {
            list.ensureCapacity(cursor.getCount());
            if (cursor.moveToFirst()) {
                do {
                    SessionModelSubsession sessionModelSub = createSessionModelSubsession(cursor);
                    list.add(sessionModelSub);
                }
                while (cursor.moveToNext());
            }
            cursor.close();
        }
        return list;
    }

    @Override
    public List<Long> getAllSessionModelSubsessionsIDs(long sid, String order) {
        String[] projection =new String[]{"_id"};
        String selection;
        String[] selection_arg;
        // Either branch ends with the same selection, session_id equal to sid.
        if(sid== SessionModel.NO_SESSION_MODEL){
            selection = "session_id=?";
            selection_arg = new String[] {Long.toString(SessionModel.NO_SESSION_MODEL)};
        } else {
            selection = "session_id=?";
            selection_arg = new String[] {Long.toString(sid)};
        }
        Cursor cursor = getSessionModelSubsessionCursor(projection, selection, selection_arg, order);
        ArrayList<Long> list = new ArrayList<>();
        if(cursor != null) {
            list.ensureCapacity(cursor.getCount());
            if (cursor.moveToFirst()) {
                do {
                    int idColumnIndex = cursor.getColumnIndexOrThrow("_id");
                    long id = cursor.getLong(idColumnIndex);
                    list.add(id);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return list;
    }

    @Override
    public SessionModelSubsession getSessionModelSubsession(long id) {
        SessionModelSubsession sessionModelSub = null;
        // A negative id skips the query and returns null.
        if(id>=0) {
            Cursor cursor = null;
            try {
                cursor = getSessionModelSubsessionCursor(null, "_id=?",
                        new String[]{Long.toString(id)}, "_id");
                if (cursor != null && cursor.moveToNext()) {
                    sessionModelSub = createSessionModelSubsession(cursor);
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return sessionModelSub;
    }

    @Override
    public Cursor getSessionModelSubsessionCursor(String selection, String[] selection_arg, String order) {
        // Public form with a null projection.
        return getSessionModelSubsessionCursor(null, selection, selection_arg, order);
    }

    @Override
    public long getSessionModelSubsessionIDbyRID(long subModelRID) {
        long id = -1;
        // A negative rid returns -1. Otherwise the lowest matching _id, or -1 when nothing
        // matches.
        if (subModelRID >= 0) {
            Cursor cursor = null;
            try {
                cursor = getSessionModelSubsessionCursor(new String[]{"_id"},
                        "rid=?", new String[]{Long.toString(subModelRID)},
                        "_id");
                if (cursor != null && cursor.moveToNext()) {
                    id = cursor.getLong(cursor.getColumnIndex("_id"));
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return id;
    }

    @Override
    public long getSessionModelSubsessionRID(long subModelId) {
        // 0 when no row exists, the same value rid=0 selects.
        long rid = 0;
        SessionModelSubsession subModel = getSessionModelSubsession(subModelId);
        if(subModel!=null) {
            rid = subModel.getRid();
        }
        return rid;
    }

    @Override
    public Loader<Cursor> loadSessionModelSubsessionsCursor(Context appContext) {
        // Leaves out rid and synctime, which createSessionModelSubsession requires.
        String[] projection = new String[]{
                "_id",
                "session_id",
                "subsession_model_id",
                "name",
                "description",
                "subsession_type",
                "subsession_value_min",
                "subsession_value_max",
                "subsession_value_bis_min",
                "subsession_value_bis_max",
                "duration",
                "position",
                "adding",
                "removing"
        };
        return new CursorLoader(appContext, SessionModelSubsessionsColumns.CONTENT_URI, projection, null, null, null);
    }

    @Override
    public Uri insertSessionModelSubsession(SessionModelSubsession sessionModelSub) {
        // A negative id lets the provider assign _id.
        return contentResolver.insert(SessionModelSubsessionsColumns.CONTENT_URI,
                createContentValues(sessionModelSub));
    }

    @Override
    public void updateSessionModelSubsession(SessionModelSubsession sessionModelSub) {
        // Overwrites all columns of the row matched on _id.
        contentResolver.update(SessionModelSubsessionsColumns.CONTENT_URI,
                createContentValues(sessionModelSub),
                "_id=?",
                new String[]{Long.toString(sessionModelSub.getId())});
    }

    private ContentValues createContentValues(SessionModelSubsession sessionModelSub) {
        ContentValues values = new ContentValues();
        // _id only when it is non-negative. The session model id is written to the session_id
        // column.
        if(sessionModelSub.getId()>=0){
            values.put("_id", sessionModelSub.getId());
        }
        values.put("rid", sessionModelSub.getRid());
        values.put("synctime", sessionModelSub.getSynctime());
        values.put("session_id", sessionModelSub.getSessionModelId());
        values.put("subsession_model_id", sessionModelSub.getSubsessionModelId());
        values.put("name", sessionModelSub.getName());
        values.put("description", sessionModelSub.getDescription());
        values.put("subsession_type", sessionModelSub.getSubsessionType());
        values.put("subsession_value_min", sessionModelSub.getSubsessionValueMin());
        values.put("subsession_value_max", sessionModelSub.getSubsessionValueMax());
        values.put("subsession_value_bis_min", sessionModelSub.getSubsessionValueBisMin());
        values.put("subsession_value_bis_max", sessionModelSub.getSubsessionValueBisMax());
        values.put("duration", sessionModelSub.getDuration());
        values.put("position", sessionModelSub.getPosition());
        values.put("adding", sessionModelSub.getAdding());
        values.put("removing", sessionModelSub.getRemoving());

        return values;
    }

    private Cursor getSessionModelSubsessionCursor(String[] projection, String selection, String[] selection_arg, String order){
        // The caller owns the cursor.
        return contentResolver.query(SessionModelSubsessionsColumns.CONTENT_URI, projection, selection, selection_arg,
                order);
    }

    @Override
    public Equipment createEquipment(Cursor cursor) {
        // All sixteen columns are required. loadEquipmentsCursor lacks rid and synctime.
        int idColumnIndex = cursor.getColumnIndexOrThrow("_id");
        int ridColumnIndex = cursor.getColumnIndexOrThrow("rid");
        int synctimeColumnIndex = cursor.getColumnIndexOrThrow("synctime");
        int testIndoorIdColumnIndex = cursor.getColumnIndexOrThrow("id_test_indoor");
        int testOutdoorIdColumnIndex = cursor.getColumnIndexOrThrow("id_test_outdoor");
        int dataInsColumnIndex = cursor.getColumnIndexOrThrow("data_ins");
        int dataCalcColumnIndex = cursor.getColumnIndexOrThrow("data_calc");
        int nameColumnIndex = cursor.getColumnIndexOrThrow("name");
        int clothingColumnIndex = cursor.getColumnIndexOrThrow("id_clothing");
        int toolCatIdColumnIndex = cursor.getColumnIndexOrThrow("id_tool_category");
        int toolWeightColumnIndex = cursor.getColumnIndexOrThrow("tool_weight");
        int powerKaColumnIndex = cursor.getColumnIndexOrThrow("power_ka");
        int powerCrColumnIndex = cursor.getColumnIndexOrThrow("power_cr");
        int availableColumnIndex = cursor.getColumnIndexOrThrow("available");
        int defaultChoiceColumnIndex = cursor.getColumnIndexOrThrow("default_choice");
        int wheelCircColumnIndex = cursor.getColumnIndexOrThrow("wheel_circ");


        Equipment e = new Equipment();
        // NULL columns are skipped and keep the Equipment defaults.
        if(!cursor.isNull(idColumnIndex)) {
            e.setId(cursor.getLong(idColumnIndex));
        }
        if(!cursor.isNull(ridColumnIndex)) {
            e.setRid(cursor.getLong(ridColumnIndex));
        }
        if(!cursor.isNull(synctimeColumnIndex)) {
            e.setSyncTime(cursor.getLong(synctimeColumnIndex));
        }
        if(!cursor.isNull(testIndoorIdColumnIndex)) {
            e.setTestIndoorId(cursor.getLong(testIndoorIdColumnIndex));
        }
        if(!cursor.isNull(testOutdoorIdColumnIndex)) {
            e.setTestOutdoorId(cursor.getLong(testOutdoorIdColumnIndex));
        }
        if(!cursor.isNull(dataInsColumnIndex)) {
            e.setDataIns(cursor.getLong(dataInsColumnIndex));
        }
        if(!cursor.isNull(dataCalcColumnIndex)) {
            e.setDataCalc(cursor.getLong(dataCalcColumnIndex));
        }
        if(!cursor.isNull(nameColumnIndex)) {
            e.setName(cursor.getString(nameColumnIndex));
        }
        if(!cursor.isNull(clothingColumnIndex)) {
            e.setClothingId(cursor.getInt(clothingColumnIndex));
        }
        if(!cursor.isNull(toolCatIdColumnIndex)) {
            e.setToolCategoryId(cursor.getInt(toolCatIdColumnIndex));
        }
        if(!cursor.isNull(toolWeightColumnIndex)) {
            e.setToolWeight(cursor.getFloat(toolWeightColumnIndex));
        }
        if(!cursor.isNull(powerKaColumnIndex)) {
            e.setKa(cursor.getFloat(powerKaColumnIndex));
        }
        if(!cursor.isNull(powerCrColumnIndex)) {
            e.setCr(cursor.getFloat(powerCrColumnIndex));
        }
        if(!cursor.isNull(availableColumnIndex)) {
            e.setAvailable(cursor.getInt(availableColumnIndex));
        }
        if(!cursor.isNull(defaultChoiceColumnIndex)) {
            e.setDefaultChoice(cursor.getInt(defaultChoiceColumnIndex));
        }
        if(!cursor.isNull(wheelCircColumnIndex)) {
            e.setWheelCirc(cursor.getFloat(wheelCircColumnIndex));
        }


        return e;
    }

    @Override
    public int getEquipmentQuantity() {
        // Counts every equipment row, including those removeEquipment marked with available=-2.
        Cursor cursor = getEquipmentCursor(null, null, null, "_id");
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    @Override
    public List<Equipment> getAllEquipments() {
        // Delegates with 0, so no filter is applied.
        return getAllEquipments(0);
    }

    @Override
    public List<Equipment> getAllEquipments(int sync_status) {
        String selection = null;
        // Independent ifs for modes 1 to 3. Any other value returns every equipment in _id order.
        if (sync_status == 1) {
            selection = "rid=0";
        }
        if (sync_status == 2) {
            selection = "synctime=-1";
        }
        if (sync_status == 3) {
            selection = "rid!=0 and synctime!=-1";
        }
        Cursor cursor = getEquipmentCursor(null, selection, null, "_id");
        ArrayList<Equipment> list = new ArrayList<>();
        if(cursor != null) {
            list.ensureCapacity(cursor.getCount());
            if (cursor.moveToFirst()) {
                do {
                    Equipment e = createEquipment(cursor);
                    list.add(e);
                }
                while (cursor.moveToNext());
            }
            cursor.close();
        }
        return list;
    }

    @Override
    public List<Equipment> getAllEquipmentsByType(int type_filter) {
        String selection = null;
        String[] selection_arg = null;
        // Filter 1 selects available=2. Filter 2 selects available=1 with id_test_indoor other
        // than -1 and id_test_outdoor equal to -1. Filter 3 selects default_choice=1. Any other
        // value returns everything.
        switch(type_filter){
            case 1:
                selection = "available=?";
                selection_arg = new String[]{Integer.toString(2)};
                break;
            case 2:
                selection = "available=? AND id_test_indoor!=? AND id_test_outdoor=?";
                selection_arg = new String[]{Integer.toString(1),
                        Long.toString(-1L),
                        Long.toString(-1L)};
                break;
            case 3:
                selection = "default_choice=?";
                selection_arg = new String[]{Integer.toString(1)};
                break;
            default:
                break;
        }
        Cursor cursor = getEquipmentCursor(null, selection, selection_arg, "_id");
        ArrayList<Equipment> list = new ArrayList<>();
        if(cursor != null) {
            list.ensureCapacity(cursor.getCount());
            if (cursor.moveToFirst()) {
                do {
                    Equipment e = createEquipment(cursor);
                    list.add(e);
                }
                while (cursor.moveToNext());
            }
            cursor.close();
        }
        return list;
    }

    @Override
    public List<Long> getAllEquipmentIDs(int sync_status, String order) {
        String selection = null;
        if (sync_status == 1) {
            selection = "rid=0";
        } else if (sync_status == 2) {
            selection = "synctime=-1";
        } else if (sync_status == 3) {
            selection = "rid!=0 and synctime!=-1";
        } else if(sync_status == 4){
            // Modes 4 and 5 test available against -2, the value removeEquipment writes, instead
            // of to_be_deleted.
            selection = "available=-2";
        } else if(sync_status == 5){
            selection = "available!=-2";
        }
        Cursor cursor = getEquipmentCursor(new String[]{"_id"}, selection, null, order);
        ArrayList<Long> list = new ArrayList<>();
        if(cursor != null) {
            list.ensureCapacity(cursor.getCount());
            if (cursor.moveToFirst()) {
                do {
                    list.add(cursor.getLong(cursor.getColumnIndex("_id")));
                }
                while (cursor.moveToNext());
            }
            cursor.close();
        }
        return list;
    }

    @Override
    public List<Equipment> getOrphanedEquipments() {
        // Either test reference equal to -3 selects the row.
        String selection = "id_test_indoor=? OR id_test_outdoor=?";
        String[] selection_arg = {Long.toString(-3L),
                Long.toString(-3L)};
        Cursor cursor = getEquipmentCursor(null, selection, selection_arg, "_id");
        ArrayList<Equipment> list = new ArrayList<>();
        if(cursor != null) {
            list.ensureCapacity(cursor.getCount());
            if (cursor.moveToFirst()) {
                do {
                    Equipment e = createEquipment(cursor);
                    list.add(e);
                }
                while (cursor.moveToNext());
            }
            cursor.close();
        }
        return list;
    }

    @Override
    public Equipment getEquipment(long id) {
        Equipment equipment = null;
        // A negative id skips the query and returns null.
        if(id>=0) {
            Cursor cursor = null;
            try {
                cursor = getEquipmentCursor(null, "_id=?",
                        new String[]{Long.toString(id)}, "_id");
                if (cursor != null && cursor.moveToNext()) {
                    equipment = createEquipment(cursor);
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return equipment;
    }

    @Override
    public Equipment getEquipmentDefaultChoice(){
        Equipment e = null;
        // When several rows have default_choice=1, the one with the lowest _id is returned. When
        // none has it, null.
        String selection = "default_choice=1";
        Cursor c = getEquipmentCursor(null, selection, null, "_id");
        if(c!=null) {
            if (c.moveToFirst()) {
                e = createEquipment(c);
            }
            c.close();
        }
        return e;
    }

    /**
     * Builds an unsaved equipment with id -2 and fixed Ka, Cr and tool weight values. The wheel
     * circumference comes from preferences, with 2104.0 when the preference is unset.
     */
    @Override
    public Equipment getTemporaryDefaultEquipment(Context context) {
        Equipment equipment = new Equipment();
        equipment.setId(-2L);
        equipment.setKa(0.132165f);
        equipment.setCr(0.022262f);
        equipment.setToolWeight(10);
        equipment.setWheelCirc(PrefUtils.getFloat(context,
                R.string.wheel_size_key,
                2104.0f));
        return equipment;
    }

    @Override
    public Cursor getEquipmentCursor(String selection, String[] selection_arg, String order) {
        // Public form with a null projection.
        return getEquipmentCursor(null, selection, selection_arg, order);
    }

    @Override
    public long getEquipmentIdByRid(long rid) {
        long id = -1;
        // rid -1 returns -2 without a query. Other negative rids return -1. A non-negative rid
        // returns the lowest matching _id, or -1.
        if(rid == -1L) {
            // The remote id -1 stands for the temporary default equipment
            return -2L;
        } else if (rid >= 0) {
            String[] projection = new String[]{"_id"};
            String selection = "rid=?";
            String[] selection_arg = {Long.toString(rid)};
            Cursor c = getEquipmentCursor(projection, selection, selection_arg, "_id");
            if (c != null) {
                if (c.moveToFirst()) {
                    id = c.getLong(c.getColumnIndexOrThrow("_id"));
                }
                c.close();
            }
        }
        return id;
    }

    @Override
    public long getEquipmentRid(long id) {
        long rid;
        // The reverse of getEquipmentIdByRid: local id -2 maps to rid -1 without a query, and a
        // missing equipment gives 0.
        if (id == -2L) {
            rid = -1L;
        } else {
            Equipment equipment = getEquipment(id);
            if (equipment == null) {
                rid = 0;
            } else {
                rid = equipment.getRid();
            }
        }
        return rid;
    }

    @Override
    public Loader<Cursor> loadEquipmentsCursor(Context appContext) {

        // Leaves out rid and synctime, which createEquipment requires.
        String[] projection = new String[]{
                "_id",
                "id_test_indoor",
                "id_test_outdoor",
                "data_ins",
                "data_calc",
                "name",
                "id_clothing",
                "id_tool_category",
                "tool_weight",
                "power_ka",
                "power_cr",
                "available",
                "default_choice",
                "wheel_circ"

        };

        return new CursorLoader(appContext, EquipmentsColumns.CONTENT_URI, projection, null, null, null);
    }

    @Override
    public Uri insertEquipment(Equipment equipment) {
        // A negative id lets the provider assign _id.
        return contentResolver.insert(EquipmentsColumns.CONTENT_URI,
                createContentValues(equipment));
    }

    @Override
    public void updateEquipment(Equipment equipment) {

        // Overwrites every equipment column, matched on _id.
        contentResolver.update(EquipmentsColumns.CONTENT_URI,
                createContentValues(equipment),
                "_id=?",
                new String[]{Long.toString(equipment.getId())});
    }

    @Override
    public void removeEquipment( long equipment_id) {
        // An equipment row with this id must exist, because the object returned by getEquipment is
        // used directly.
        Equipment equipment = getEquipment(equipment_id);
        // Marks the equipment as not available instead of deleting the row
        equipment.setAvailable(-2);
        // Clearing default_choice stops getEquipmentDefaultChoice from returning a removed
        // equipment.
        equipment.setDefaultChoice(0);
        updateEquipment(equipment);
    }

    @Override
    public void deleteAnEmptyEquipment(){
        // Deletes the first empty equipment found
        String[] projection = new String[]{"_id"};
        // available=0 selects empty equipment. Only the lowest _id is removed, so each call
        // deletes at most one row.
        String selection = "available=?";
        String[] selection_arg = {Integer.toString(0)};
        Cursor c = getEquipmentCursor(projection, selection, selection_arg, "_id");
        if(c != null) {
            if (c.moveToFirst()) {
                long id = c.getLong(c.getColumnIndexOrThrow("_id"));
                contentResolver.delete(EquipmentsColumns.CONTENT_URI,
                        "_id=?", new String[]{Long.toString(id)});
            }
            c.close();
        }
    }

    private ContentValues createContentValues(Equipment e) {
        ContentValues values = new ContentValues();

        // _id only when it is non-negative.
        if(e.getId() >= 0L) {
            values.put("_id", e.getId());
        }
        values.put("rid", e.getRid());
        values.put("synctime", e.getSyncTime());
        values.put("id_test_indoor", e.getTestIndoorId());
        values.put("id_test_outdoor", e.getTestOutdoorId());
        values.put("data_ins", e.getDataIns());
        values.put("data_calc", e.getDataCalc());
        values.put("name", e.getName());
        values.put("id_clothing", e.getClothingId());
        values.put("id_tool_category", e.getToolCategoryId());
        values.put("tool_weight", e.getToolWeight());
        values.put("power_ka", e.getKa());
        values.put("power_cr", e.getCr());
        values.put("available", e.getAvailable());
        values.put("default_choice", e.getDefaultChoice());
        values.put("wheel_circ", e.getWheelCirc());

        return values;
    }


    /**
     * Shared equipment query. The caller closes the cursor.
     */
    private Cursor getEquipmentCursor(String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
        return this.contentResolver.query(EquipmentsColumns.CONTENT_URI, projection, selection, selectionArgs, sortOrder);
    }

    @Override
    public Statistic createStatistic(Cursor cursor)
    {
        // All ten columns are required, and loadStatisticsCursor supplies them all.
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

        // NULL columns are skipped and keep the Statistic defaults.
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
        // Removes every statistic row.
        this.contentResolver.delete(StatisticsColumns.CONTENT_URI, null, null);
    }

    @Override
    public List<Statistic> getAllStatistics()
    {
        // All statistics in _id order.
        String sortOrder =  "_id";
        Cursor cursor = getStatisticCursor(null, null, null, sortOrder);

        ArrayList<Statistic> statistics = new ArrayList<Statistic>();

        if (cursor != null)
        {
            statistics.ensureCapacity(cursor.getCount());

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
        String[] projection = { "_id" };

        // Only _id is projected, with the caller's sort order.
        Cursor cursor = getStatisticCursor(projection, null, null, sortOrder);

        ArrayList<Long> statisticsids = new ArrayList<Long>();

        if (cursor != null)
        {
            statisticsids.ensureCapacity(cursor.getCount());

            if (cursor.moveToFirst())
            {
                do
                {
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

        // A negative id skips the query and returns null.
        if (statisticId >= 0)
        {
            Cursor cursor = null;
            try
            {
                cursor = getStatisticCursor(null, "_id=?", new String[]{Long.toString(statisticId)}, "_id");
                if (cursor != null && cursor.moveToNext())
                {
                    statistic = createStatistic(cursor);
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

        return statistic;
    }


    @Override
    public Statistic getStatisticByType(int type)
    {
        // Stays null for a type outside 0 to 3.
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

        // Unlike the other getters, this never returns null: a missing row gives a new empty
        // Statistic. An unknown type uses a null selection, so the first statistic by _id of any
        // type is returned.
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

    @Override
    public Cursor getStatisticCursor(String selection, String[] selectionArgs, String sortOrder)
    {
        // Public form with a null projection.
        return getStatisticCursor(null, selection, selectionArgs, sortOrder);
    }

    @Override
    public Loader<Cursor> loadStatisticsCursor(Context context)
    {
        // Lists every column createStatistic reads.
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

        return new CursorLoader(context, StatisticsColumns.CONTENT_URI, projection, null, null, null);
    }

    @Override
    public Uri insertStatistic(Statistic statistic)
    {
        // A negative id lets the provider assign _id. There is no update method for statistics.
        return this.contentResolver.insert(StatisticsColumns.CONTENT_URI, createContentValues(statistic));
    }

    private ContentValues createContentValues(Statistic statistic)
    {
        ContentValues values = new ContentValues();

        // _id only when it is non-negative.
        if (statistic.getId() >= 0)
        {
            values.put("_id", statistic.getId());
        }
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
        // The caller closes the cursor.
        return this.contentResolver.query(StatisticsColumns.CONTENT_URI, projection, selection, selectionArgs, sortOrder);
    }

    @Override
    public WeatherForecast createWeatherForecast(Cursor cursor)
    {
        // All seven columns are required, and loadWeatherForecastsCursor supplies them all.
        final int cursorIndex_id              = cursor.getColumnIndexOrThrow("_id");
        final int cursorIndex_timestamp       = cursor.getColumnIndexOrThrow("timestamp");
        final int cursorIndex_summary         = cursor.getColumnIndexOrThrow("summary");
        final int cursorIndex_temperature     = cursor.getColumnIndexOrThrow("temperature");
        final int cursorIndex_windSpeed       = cursor.getColumnIndexOrThrow("wind_speed");
        final int cursorIndex_windBearing     = cursor.getColumnIndexOrThrow("wind_bearing");
        final int cursorIndex_sessionId       = cursor.getColumnIndexOrThrow("session_id_fk");

        final WeatherForecast weatherForecast = new WeatherForecast();

        // NULL columns are skipped.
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
        // Removes one forecast by _id.
        this.contentResolver.delete(WeatherForecastColumns.CONTENT_URI, "_id=?", new String[]{Long.toString(weatherForecastId)});
    }

    @Override
    public void deleteAllWeatherForecasts()
    {
        // Removes all forecasts of all sessions.
        this.contentResolver.delete(WeatherForecastColumns.CONTENT_URI, null, null);
    }

    @Override
    public List<WeatherForecast> getAllWeatherForecasts()
    {
        // All forecasts in _id order.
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
        // Forecasts of one session via session_id_fk, in _id order.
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

        // A negative id skips the query and returns null.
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
        // Public form with a null projection.
        return getWeatherForecastCursor(null, selection, selectionArgs, sortOrder);
    }

    @Override
    public Loader<Cursor> loadWeatherForecastsCursor(Context context)
    {
        // Lists every column createWeatherForecast reads.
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
        // A negative id lets the provider assign _id. Forecasts have no update method.
        return this.contentResolver.insert(WeatherForecastColumns.CONTENT_URI, createContentValues(weatherForecast));
    }

    private ContentValues createContentValues(WeatherForecast weatherForecast)
    {
        ContentValues values = new ContentValues();

        // _id only when it is non-negative.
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
        // The caller closes the cursor.
        return this.contentResolver.query(WeatherForecastColumns.CONTENT_URI, projection, selection, selectionArgs, sortOrder);
    }

    @Override
    public NearbyUser createNearbyUser(Cursor cursor)
    {
        // All seven columns are required, and loadNearbyUsersCursor supplies them all.
        final int cursorIndex_id            = cursor.getColumnIndexOrThrow("_id");
        final int cursorIndex_rid           = cursor.getColumnIndexOrThrow("rid");
        final int cursorIndex_name          = cursor.getColumnIndexOrThrow("name");
        final int cursorIndex_surname       = cursor.getColumnIndexOrThrow("surname");
        final int cursorIndex_sportids      = cursor.getColumnIndexOrThrow("sport_ids");
        final int cursorIndex_userlevel     = cursor.getColumnIndexOrThrow("user_level");
        final int cursorIndex_lastUsage     = cursor.getColumnIndexOrThrow("last_usage");

        final NearbyUser nearbyUser = new NearbyUser();

        // NULL columns are skipped. last_usage is read as a string.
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
        // Removes every nearby user row.
        this.contentResolver.delete(NearbyUsersColumns.CONTENT_URI, null, null);
    }

    @Override
    public List<NearbyUser> getAllNearbyUsers()
    {
        // All nearby users in _id order.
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

        // A negative id skips the query and returns null.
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
        // Public form with a null projection.
        return getNearbyUserCursor(null, selection, selectionArgs, sortOrder);
    }

    @Override
    public Loader<Cursor> loadNearbyUsersCursor(Context context)
    {
        // Lists every column createNearbyUser reads.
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
        // A negative id lets the provider assign _id. Nearby users have no update method.
        return this.contentResolver.insert(NearbyUsersColumns.CONTENT_URI, createContentValues(nearbyUser));
    }

    private ContentValues createContentValues(NearbyUser nearbyUser)
    {
        ContentValues values = new ContentValues();

        // _id only when it is non-negative.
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
        // The caller closes the cursor.
        return this.contentResolver.query(NearbyUsersColumns.CONTENT_URI, projection, selection, selectionArgs, sortOrder);
    }

    // A remote id of 0 maps to the local id -1 and back
    @Override
    public long getClothingIdByRid(final long clothingRid)
    {
        // Every other value passes through unchanged, negatives included. For example, 7 gives 7
        // and -5 gives -5. No table is queried.
        if(clothingRid == 0)
        {
            return -1;
        }

        return clothingRid;
    }

    @Override
    public long getClothingRid(final long clothingId)
    {
        // The reverse mapping: -1 becomes 0, and any other id is returned as is.
        long clothingRid = clothingId;

        if(clothingRid == -1)
        {
            clothingRid = 0;
        }

        return clothingRid;
    }

    @Override
    public long getToolCategoryIdByRid(final long category_rid)
    {
        // Same rule as for clothing: rid 0 gives id -1, and everything else passes through without
        // a query.
        if(category_rid == 0)
        {
            return -1;
        }

        return category_rid;
    }

    @Override
    public long getToolCategoryRid(final long category_id)
    {
        // id -1 gives rid 0. Any other id is returned unchanged.
        if(category_id == -1)
        {
            return 0;
        }

        return category_id;
    }

    /**
     * Resolves the column positions of a session-sample cursor once, so fillSessionSample does no
     * name lookup per column per row. The iterator keeps one instance for all of its batches.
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
            // _id uses getColumnIndex, which gives -1 instead of throwing when the column is
            // missing. Every other column must be present or the constructor throws.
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
