package ch.bribedex.sphcycling.content;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads and writes tests and their samples through the ContentResolver, building selections and
 * ContentValues from the column names of both tables.
 */
public class TDTrainerProviderUtilsImpl implements TDTrainerProviderUtils {
	private final ContentResolver contentResolver;

	@Override
	public Cursor getTestCursor(String selection, String[] selectionArgs, String sortOrder) {
		return getTestCursor(null, selection, selectionArgs, sortOrder);
	}

	@Override
	public long getTestRid(long id) {
		Test test = getTest(id);
		if (test != null) {
			return test.getRid();
		}
		// Returns 0 both for a missing test and for a negative id, so callers cannot tell that
		// apart from a stored rid of 0.
		return 0;
	}

	@Override
	public Test getTest(long testID) {
		Test test = null;
		// Negative ids return null without querying.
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

	@Override
	public List<Long> getAllTestIDsByType(int type, String sortOrder, boolean justReadonly) {
		String selection = null;
		if (justReadonly) {
			selection = "readonly=1";
		}

		// Types 0 and 1 replace the readonly-only filter set above, so "readonly=1" has to be
		// appended again; any other type keeps that filter, or queries every test when
		// justReadonly is false.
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
			// Sizes the list once from the row count so adding the ids does not grow it
			// repeatedly.
			testIDs.ensureCapacity(cursor.getCount());

			if (cursor.moveToFirst()) {
				do {
					// The projection always holds _id, so getColumnIndex does not return -1 here.
					long testID = cursor.getLong(cursor.getColumnIndex("_id"));
					testIDs.add(testID);
				} while (cursor.moveToNext());
			}
			cursor.close();
		}
		return testIDs;
	}

	@Override
	public long getTestIdByRid(long rid) {
		// Stays -1 when rid is negative or no test has it; if several tests share the rid, the one
		// with the lowest _id wins.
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

	@Override
	public Loader<Cursor> loadTestsCursor(Context context) {
		// Only the columns needed for the test list; a cursor from this loader cannot go to
		// createTest's full read if that needs more columns.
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
		// No selection and no sort order: every test, in the provider's default order.
		return new CursorLoader(context, TestsColumns.CONTENT_URI, projection, null, null, null);
	}

	@Override
	public Uri insertTest(Test test) {
		return contentResolver.insert(TestsColumns.CONTENT_URI, createContentValues(test));
	}

	@Override
	public void updateTest(Test test) {
		contentResolver.update(
				TestsColumns.CONTENT_URI,
				createContentValues(test),
				"_id=?",
				new String[] {Long.toString(test.getId())});
	}

	private ContentValues createContentValues(final Test test) {
		final ContentValues values = new ContentValues();
		// A negative id leaves _id out of the values, so an insert does not take it from the
		// object; an update writes the same _id it filters on.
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

	private Cursor getTestCursor(String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		Cursor cursor = contentResolver.query(TestsColumns.CONTENT_URI, projection, selection, selectionArgs, sortOrder);
		return cursor;
	}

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

		// A NULL column skips its setter, so that field keeps whatever default TestSample starts
		// with.
		TestSample testSample = new TestSample();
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

	@Override
	public void deleteAllTestSamples() {
		// A null selection deletes every sample of every test.
		contentResolver.delete(TestSamplesColumns.CONTENT_URI, null, null);
	}

	@Override
	public void deleteTestSample(long id) {
		contentResolver.delete(TestSamplesColumns.CONTENT_URI, "_id=?", new String[] {Long.toString(id)});
	}

	@Override
	public void deleteTestSamplesByTestId(long testId) {
		// Removes all samples belonging to one test; the test row itself is untouched.
		contentResolver.delete(TestSamplesColumns.CONTENT_URI, "test_id_fk=?", new String[] {Long.toString(testId)});
	}

	@Override
	public List<TestSample> getAllTestSamples() {
		// A null projection returns all columns, which createTestSample needs.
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

	@Override
	public List<TestSample> getAllTestSamples(long testID) {
		// All columns for one test, ordered by _id, so createTestSample can read every field.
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

	@Override
	public TestSample getTestSampleFromListClick(final int sampleIndex, final long testId) {
		TestSample result = null;
		// Either index negative returns null without querying; if several samples share this index
		// within the test, the one with the lowest _id is returned.
		if (sampleIndex >= 0 && testId >= 0) {
			Cursor cursor = null;
			try {
				String selection = "sample_index=?" + " and " + "test_id_fk=?";
				// The int index is passed as text like the test id, e.g. index 3 and test 12 give
				// {"3", "12"}.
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

	@Override
	public Cursor getTestSampleCursor(String selection, String[] selectionArgs, String sortOrder) {
		return getTestSampleCursor(null, selection, selectionArgs, sortOrder);
	}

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
		// No sort order is given, so samples come in the provider's default order.
		return new CursorLoader(context, TestSamplesColumns.CONTENT_URI, projection, selection, selectionArgs, null);
	}

	@Override
	public Uri insertTestSample(TestSample testSample) {
		return contentResolver.insert(TestSamplesColumns.CONTENT_URI, createContentValues(testSample));
	}

	@Override
	public void updateTestSample(TestSample testSample) {
		contentResolver.update(
				TestSamplesColumns.CONTENT_URI,
				createContentValues(testSample),
				"_id=?",
				new String[] {Long.toString(testSample.getId())});
	}

	private ContentValues createContentValues(final TestSample testSample) {
		final ContentValues values = new ContentValues();
		// Same _id rule as for tests: negative means the column is not written.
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

	@Override
	public Cursor getTestSampleCursor(String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		Cursor cursor = contentResolver.query(TestSamplesColumns.CONTENT_URI, projection, selection, selectionArgs, sortOrder);
		return cursor;
	}
}
