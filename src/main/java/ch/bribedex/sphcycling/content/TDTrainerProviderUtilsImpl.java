package ch.bribedex.sphcycling.content;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.widget.Toast;

import ch.bribedex.sphcycling.Log;
import ch.bribedex.sphcycling.R;
import ch.bribedex.sphcycling.service.data.RequestFactory;
import ch.bribedex.sphcycling.service.data.SyncManager;
import ch.bribedex.sphcycling.util.PrefUtils;
import ch.bribedex.sphcycling.util.SystemUtils;

import com.foxykeep.datadroid.requestmanager.Request;

import java.util.ArrayList;
import java.util.List;

/**
 * Implementation of TDTrainerProviderUtils. The sync methods build requests with RequestFactory
 * and hand them to SyncManager. The data methods read and write through the ContentResolver given
 * to the constructor.
 */
public class TDTrainerProviderUtilsImpl implements TDTrainerProviderUtils {
	private static final String TAG = "SPH." + TDTrainerProviderUtilsImpl.class.getSimpleName();

	private int defaultCursorBatchSize;

	private final ContentResolver contentResolver;
	private static final int MAX_LATITUDE = 90000000;

	public TDTrainerProviderUtilsImpl(ContentResolver resolver) {
		this.defaultCursorBatchSize = 2000; // Default batch size
		this.contentResolver = resolver;
	}

	/**
	 * Full sync runs only when a network is connected. Otherwise it shows a toast and logs, queues
	 * no request and leaves the progress counters and flags untouched.
	 */
	public void serverSync(Context context) {
		SyncManager manager = SyncManager.from(context);
		if (SystemUtils.isGenericNetworkConnected(context)) {

			// Both progress counters and both synchronizing flags are reset, and the forced-stop
			// flag is cleared, before the first request is queued. This way progress for this run
			// starts from zero instead of carrying over a previous run.
			Log.e(TAG, "... executing syncro!");

			// PROPAGAZIONE LOCAL --> REMOTE
			// ------------------------------------------------------------------
			// Reset synchronization counter for upload progress bar
			PrefUtils.setInt(context, R.string.counter_synchro_upl_progress_key, 0);
			// Reset synchronization counter for download progress bar
			PrefUtils.setInt(context, R.string.counter_synchro_dwl_progress_key, 0);

			// Set the synchronization flags for download and upload
			PrefUtils.setBoolean(context, R.string.flag_app_is_synchronizing_dwl_key, true);
			PrefUtils.setBoolean(context, R.string.flag_app_is_synchronizing_upl_key, true);
			// Reset the forced stop of synchronization
			PrefUtils.setBoolean(context, R.string.flag_app_is_synchro_forced_stop_key, false);

			// ------------------------------------------------------------------
			// Checking all local data and check for Validity
			Request request;

			// ... 0) App Version Validity
			Log.i(TAG, "---> 0) Retrieving information regarding app version validity...");
			// The app version check is the first request handed to SyncManager in every full sync.
			request = RequestFactory.checkAppVersion();
			manager.execute(request, null);

			// ... 1) Profile
			if (PrefUtils.getBoolean(context, R.string.settings_profile_user_changed_key, false)) {
				// Profile upload is queued only while the profile-changed flag is set. This method
				// never clears that flag.
				Log.i(TAG, "---> 1a) Checking for local Profile data to upload...");
				request = RequestFactory.profileUpload();
				manager.execute(request, null);
			}
			Log.i(TAG, "---> 1b) Checking for local Profile data to download...");
			request = RequestFactory.profileDownload();
			// The download always runs. "partOfFlow" is true here and false in profileSync, which
			// is how the two callers' requests differ.
			request.put("partOfFlow", true);
			manager.execute(request, null);

			// ... 3) Info regarding server updates
			Log.i(TAG, "---> 3) Checking for generic remote updates on server...");
			request = RequestFactory.checkServerUpdates();
			manager.execute(request, null);

			// ... 4) Avatar
			Log.i(TAG, "---> 4) Checking for local Avatar data to upload...");
			if (PrefUtils.getBoolean(context, R.string.settings_profile_avatar_changed_key, false)) {
				request = RequestFactory.avatarUpload();
				manager.execute(request, null);
			}

			// ... 5) Local Equipment
			Log.i(TAG, "---> 5) Checking for local Equipments to upload...");
			request = RequestFactory.uploadAllEquipment();
			manager.execute(request, null);

			// ... 6) Tests that need to be deleted remotely
			Log.i(TAG, "---> 6) Checking for local Tests to delete...");
			// Status 4 selects tests with to_be_deleted=1. One delete request is queued per id,
			// and all of them come before uploadAllTest. An empty list queues no delete.
			List<Long> tests2delete = getAllTestIDs(4, "_id");
			for (long testIdxToDelete : tests2delete) {
				Log.i(TAG, "Deleting local Test: " + testIdxToDelete + "...");
				request = RequestFactory.deleteSingleTest(testIdxToDelete);
				manager.execute(request, null);
			}

			// ... 7) Local Tests
			Log.i(TAG, "---> 7) Checking for local Tests to upload...");
			request = RequestFactory.uploadAllTest();
			manager.execute(request, null);

			// ... 9) Paths that need to be deleted remotely
			Log.i(TAG, "---> 9) Checking for local Paths to delete...");
			// Each type queues its delete requests right before its own upload. The types follow a
			// fixed order: tests, paths, subsession models, session models, sessions. Reordering
			// these blocks changes the order in which requests reach SyncManager.
			List<Long> paths2delete = getAllPathIDs(4, "_id");
			for (long pathIdxToDelete : paths2delete) {
				Log.i(TAG, "Deleting local Path: " + pathIdxToDelete + "...");
				request = RequestFactory.deleteSinglePath(pathIdxToDelete);
				manager.execute(request, null);
			}

			// ... 10) Local Paths
			Log.i(TAG, "---> 10) Checking for local Paths to upload...");
			request = RequestFactory.uploadAllPath();
			manager.execute(request, null);

			// ... 11) SubsessionModel that need to be deleted remotely
			Log.i(TAG, "---> 11) Checking for local SubsessionModels to delete...");
			List<Long> subsessionModels2delete = getAllSubsessionModelIDs(4, "_id");
			for (long subsessionModelIdxToDelete : subsessionModels2delete) {
				Log.i(TAG, "Deleting local SubsessionModel: " + subsessionModelIdxToDelete + "...");
				request = RequestFactory.deleteSingleSubsessionModel(subsessionModelIdxToDelete);
				manager.execute(request, null);
			}

			// ... 12) Local SubsessionModels
			Log.i(TAG, "---> 12) Checking for local SubsessionModels to upload...");
			request = RequestFactory.uploadAllSubsessionModel();
			manager.execute(request, null);

			// ... 13) SessionModel that need to be deleted remotely
			Log.i(TAG, "---> 13) Checking for local SessionModels to delete...");
			List<Long> sessionModels2delete = getAllSessionModelIDs(4, "_id");
			for (long sessionModelIdxToDelete : sessionModels2delete) {
				Log.i(TAG, "Deleting local SessionModel: " + sessionModelIdxToDelete + "...");
				request = RequestFactory.deleteSingleSessionModel(sessionModelIdxToDelete);
				manager.execute(request, null);
			}

			// ... 14) Local SessionModels
			Log.i(TAG, "---> 14) Checking for local SessionModels to upload...");
			request = RequestFactory.uploadAllSessionModel();
			manager.execute(request, null);

			// ... 15) Sessions that need to be deleted remotely
			Log.i(TAG, "---> 15) Checking for local Sessions to delete...");
			List<Long> sessions2delete = getAllSessionIDs(4, "_id");
			for (long sessionIdxToDelete : sessions2delete) {
				Log.i(TAG, "Deleting local Session: " + sessionIdxToDelete + "...");
				request = RequestFactory.deleteSingleSession(sessionIdxToDelete);
				manager.execute(request, null);
			}

			// ... 16) Local Sessions
			Log.i(TAG, "---> 16) Checking for local Sessions to upload...");
			request = RequestFactory.uploadAllSession();
			manager.execute(request, null);

		} else {
			// make a popup
			Toast.makeText(context, context.getString(R.string.settings_sync_unavail), Toast.LENGTH_SHORT).show();

			Log.e(TAG, "No connection available for communication with server. Sync aborted!");
		}

	}

	public void profileSync(Context context) {
		Log.i(TAG, "---> Downloading updated profile data from server...");

		SyncManager manager = SyncManager.from(context);
		Request request;
		request = RequestFactory.profileDownload();
		request.put("partOfFlow", false);
		manager.execute(request, null);
	}

	public void widgetSync(Context context) {
		Log.i(TAG, "---> Updating widget statistics from server...");

		SyncManager manager = SyncManager.from(context);
		Request request;
		request = RequestFactory.statisticDownload();
		manager.execute(request, null);
	}

	/**
	 * Each argument is stored under a fixed key in the request. Renaming a key changes what the
	 * request carries.
	 */
	public void lastPositionSync(Context context, boolean state, double latitude, double longitude, int hr, float speed,
			float power, int cadence, float distance, int time_tot, int altitude, float speed_avg) {
		Log.i(TAG, "---> Propagating last known position to server...");

		SyncManager manager = SyncManager.from(context);
		Request request;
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

	public void completeSessionHeadSync(Context context) {
		Log.i(TAG, "---> Retrieving complete information for incomplete session...");

		SyncManager manager = SyncManager.from(context);
		Request request;

		request = RequestFactory.downloadSingleSession();
		manager.execute(request, null);

	}

	public void weatherForecastSync(Context context) {
		Log.i(TAG, "---> Retrieving information for weather conditions...");

		SyncManager manager = SyncManager.from(context);
		Request request;

		request = RequestFactory.downloadWeatherForecast();
		manager.execute(request, null);

	}

	/**
	 * The same Request instance that was handed to SyncManager is returned to the caller.
	 */
	public Request checkAppVersionSync(Context context) {
		Log.i(TAG, "---> Retrieving information regarding app version validity...");

		SyncManager manager = SyncManager.from(context);
		Request request;

		request = RequestFactory.checkAppVersion();
		manager.execute(request, null);

		return request;
	}

	public void pathPreviewSync(Context context, long pathRemoteId) {
		Log.i(TAG, "---> Retrieving image for path preview...");

		SyncManager manager = SyncManager.from(context);
		Request request;

		request = RequestFactory.downloadPathPreview();
		request.put("pathId", pathRemoteId);

		manager.execute(request, null);

	}

	public void sessionPreviewSync(Context context, long sessionRemoteId) {
		Log.i(TAG, "---> Retrieving image for session preview...");

		SyncManager manager = SyncManager.from(context);
		Request request;

		request = RequestFactory.downloadSessionPreview();
		request.put("sessionId", sessionRemoteId);

		manager.execute(request, null);

	}

	public void websiteEmailSync(Context context) {
		Log.i(TAG, "---> Requesting an email containing the website...");

		SyncManager manager = SyncManager.from(context);
		Request request;

		request = RequestFactory.uploadWebsiteEmailRequest();
		manager.execute(request, null);

	}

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
		// getColumnIndexOrThrow is used for every column, so the cursor must carry all nineteen
		// columns. A narrower projection throws IllegalArgumentException before any field is read.
		// A NULL column leaves the matching Test field at whatever value Test starts with.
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
			// The byte casts keep only the low 8 bits of the stored int. For example, 200 becomes
			// -56.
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

		return test;
	}



	/*
	 * Mark all Tests for delayed delete.
	 */
	public void markForDeleteAllTests() {
		// No selection is given, so every test row is flagged. Rows stay in the table until
		// executeDeleteAllTests runs.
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
		String nameSelection = "to_be_deleted=1"; // Query parameters
		// The projection holds only _id, so column 0 is the id. It is read as a string and parsed
		// with Long.parseLong. Each id is passed to executeDeleteTest, which checks the flag
		// again.
		Cursor cursor = contentResolver.query(TestsColumns.CONTENT_URI, _idProjection, nameSelection, null, "_id");

		if (cursor.moveToFirst()) {
			do {
				long testIdToDel = Long.parseLong(cursor.getString(0));
				// Delete the desired Test
				executeDeleteTest(testIdToDel);

			} while (cursor.moveToNext());
		}
		cursor.close();
	}

	/*
	 * Mark a Test for delayed delete.
	 */
	public void markForDeleteTest(long testId) {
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

		// Samples and the test row are deleted only when the stored flag is 1. Samples go first,
		// by test_id_fk.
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
		// These two equipment updates run whether or not the test was deleted. Any equipment whose
		// indoor or outdoor test id equals testId gets -2 in that column.
		values.put("id_test_indoor", -2L);

		String whereArgs = "id_test_indoor=?";
		String[] valArgs = new String[] { Long.toString(testId) };
		contentResolver.update(EquipmentsColumns.CONTENT_URI, values, whereArgs, valArgs);

		// Replace any previous occurrence of this Test into Equipments (type
		// Outdoor)
		ContentValues values2 = new ContentValues();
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
		// The test row is saved with zeroed timestamps and first/last ids of -1 before its samples
		// are deleted.
		Test thisTest = getTest(testId);
		

		// Reset Test attributes
		thisTest.setStartTimestamp(0L);
		thisTest.setStopTimestamp(0L);
		thisTest.setFirstId(-1L);
		thisTest.setLastId(-1L);

		updateTest(thisTest);
		
		// Delete all corresponding samples
		if (thisTest != null) {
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
		boolean constraintsSatisfied = false;

		// A negative id skips the query and returns false.
		if (testId >= 0) {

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
				fetchCursor = getEquipmentCursor(null, selection, selectionArgs, "_id");

				// moveToNext on a fresh cursor moves to the first row. Any matching equipment with
				// available -1, 1 or 2 makes the result false. A null cursor or no match makes it
				// true.
				if (fetchCursor != null && fetchCursor.moveToNext()) {
					constraintsSatisfied = false;
				}
				else {
					constraintsSatisfied = true;
				}
			}
			finally {

				// The cursor is closed in finally, so an exception thrown while reading it does
				// not leave it open.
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
		return getAllTests(0);
	}
	
	// 0: fetch ALL
	// 1: fetch LOCAL
	// 2: fetch REMOTE
	// 3: fetch only SYNC
	public List<Test> getAllTests(int sync_status) {
		// Status codes: 1 gives rid=0, 2 gives synctime=-1, 3 gives rid and synctime both set. Any
		// other value, including 0, leaves the selection null and returns every test. Results are
		// ordered by _id.
		String selection = null;

		if (sync_status == 1) {
			selection = "rid=0"; // local tests
		}

		if (sync_status == 2) {
			selection = "synctime=-1";
		}
		
		if (sync_status == 3) {
			selection = "rid!=0 and synctime!=-1;" ;
		}

		// Query for fetching tests log into a cursor
		Cursor fetchCursor = getTestCursor(null, selection, null, "_id");

		ArrayList<Test> tests = new ArrayList<Test>();
		if (fetchCursor != null) {
			// Capacity is reserved up front from the row count, so adding rows does not grow the
			// list repeatedly.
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
	
	// 0: indoor
	// 1: outdoor
	public List<Test> getAllTestsByType(int testTypeId, boolean onlyWithSession) {
		String selection = null;

		// testTypeId 0 maps to test_location=1 and 1 maps to test_location=2. Results are ordered
		// by start_timestamp, not by _id.
		if (testTypeId == 0) {
			selection = "test_location=1";
		}
		if (testTypeId == 1) {
			selection = "test_location=2";
		}
		if (onlyWithSession) {
			selection += " AND readonly=1"; 
		}
		

		// Query for fetching tests log into a cursor
		Cursor fetchCursor = getTestCursor(null, selection, null, "start_timestamp");

		ArrayList<Test> tests = new ArrayList<Test>();
		if (fetchCursor != null) {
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

		// Codes 4 and 5 filter on to_be_deleted, and any other code selects all rows. Under SQL
		// comparison, a row whose to_be_deleted is NULL matches neither 4 nor 5. The sort argument
		// is passed straight through as the ORDER BY.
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
					// The column index is looked up again on every row. Since the projection holds
					// only _id, it is always the same index.
					long _id = fetchCursor.getLong(fetchCursor.getColumnIndex("_id"));
					testids.add(_id);
				} while (fetchCursor.moveToNext());
			}
			fetchCursor.close();
		}

		return testids;
	}

	
}
