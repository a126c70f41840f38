package ch.bribedex.sphcycling.content;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;

import ch.bribedex.sphcycling.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Reads and writes subsessions, circuit laps and session samples through the ContentResolver.
 * Methods that build lists or single objects close the cursors they open. Methods returning a
 * Cursor, Loader or iterator leave closing to the caller.
 */
public class TDTrainerProviderUtilsImpl implements TDTrainerProviderUtils {

    /**
     * Rows fetched per query by the session sample iterator. hasNext() treats a batch of exactly
     * this size as possibly followed by more rows.
     */
    private int defaultCursorBatchSize = 2000;

    private static final String TAG = "SPH." + TDTrainerProviderUtilsImpl.class.getSimpleName();

    private final ContentResolver contentResolver;

    @Override
    public List<Subsession> getAllSubsessions(int sync_status) {
        Cursor cursor = getSubsessionCursor(null, null, null, "_id");
        ArrayList<Subsession> sessionSubsessions = new ArrayList<Subsession>();

        if (cursor != null) {
            // Presizing from the row count avoids regrowing the list while copying rows.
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
        // Negative ids are rejected without running a query.
        if (subsessionId < 0) {
            return null;
        }

        Cursor cursor = null;
        try {
            String selection = "_id=?";
            String[] selectionArgs = new String[] { Long.toString(subsessionId) };
            cursor = getSubsessionCursor(null, selection, selectionArgs, "_id");
            // A fresh cursor sits before the first row, so moveToNext lands on the first match.
            // The finally block closes the cursor on every path, including this early return.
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
        if (subsessionRid < 0) {
            return -1;
        }

        long subsessionId = -1;
        String[] projection = new String[] { "_id" };
        String selection = "rid=?";
        String[] selectionArgs = new String[] { Long.toString(subsessionRid) };
        Cursor cursor = getSubsessionCursor(projection, selection, selectionArgs, "_id");

        if (cursor != null) {
            // If several rows share the rid, the one with the smallest _id wins. -1 means no match
            // or a negative rid.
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
        return getSubsessionCursor(null, selection, selectionArgs, sortOrder);
    }

    @Override
    public Loader<Cursor> loadSubsessionsCursor(Context c) {
        // Lists every column that createContentValues(Subsession) writes.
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
        return contentResolver.insert(SubsessionsColumns.CONTENT_URI, createContentValues(sessionSubsession));
    }

    @Override
    public void updateSubsession(Subsession sessionSubsession) {
        // Matches by _id and overwrites the row's columns with the object's fields.
        contentResolver.update(SubsessionsColumns.CONTENT_URI, createContentValues(sessionSubsession), "_id=?",
                new String[] { Long.toString(sessionSubsession.getId()) });
    }

    private ContentValues createContentValues(Subsession sessionSubsession) {
        ContentValues values = new ContentValues();

        // A negative id leaves _id out so the provider assigns one on insert. A non-negative id is
        // written as is, so an update keeps the row's id.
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

    private Cursor getSubsessionCursor(String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return contentResolver.query(SubsessionsColumns.CONTENT_URI, projection, selection, selectionArgs, sortOrder);
    }

    @Override
    public CircuitLap createCircuitLap(Cursor cursor) {
        final int idIndex = cursor.getColumnIndexOrThrow("_id");
        final int lapCounterIndex = cursor.getColumnIndexOrThrow("lap_counter");
        final int lapTimeIndex = cursor.getColumnIndexOrThrow("lap_time");
        final int sessionIdIndex = cursor.getColumnIndexOrThrow("session_id_fk");

        final CircuitLap lap = new CircuitLap();
        // A NULL column leaves the CircuitLap field at whatever its constructor set.
        // getColumnIndexOrThrow above throws IllegalArgumentException if the cursor lacks any of
        // the four columns, so cursors passed in must include them.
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
        contentResolver.delete(CircuitLapsColumns.CONTENT_URI, null, null);
    }

    @Override
    public void deleteCircuitLap(long id) {
        contentResolver.delete(CircuitLapsColumns.CONTENT_URI, "_id=?", new String[] { Long.toString(id) });
    }

    @Override
    public void deleteCircuitLapsBySessionId(long sessionId) {
        contentResolver.delete(CircuitLapsColumns.CONTENT_URI, "session_id_fk=?", new String[] { Long.toString(sessionId) });
    }

    @Override
    public List<CircuitLap> getAllCircuitLaps() {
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
        return getCircuitLapCursor(null, selection, selectionArgs, sortOrder);
    }

    @Override
    public Loader<Cursor> loadCircuitLapsCursor(Context c) {
        String[] projection = new String[] { "_id", "lap_counter", "lap_time",
                "session_id_fk" };

        return new CursorLoader(c, CircuitLapsColumns.CONTENT_URI, projection, null, null, null);
    }

    @Override
    public Uri insertCircuitLap(CircuitLap lap) {
        return contentResolver.insert(CircuitLapsColumns.CONTENT_URI, createContentValues(lap));
    }

    @Override
    public void updateCircuitLap(CircuitLap lap) {
        contentResolver.update(CircuitLapsColumns.CONTENT_URI, createContentValues(lap), "_id=?", new String[] { Long.toString(lap.getId()) });
    }

    private ContentValues createContentValues(CircuitLap lap) {
        ContentValues values = new ContentValues();

        // As for subsessions, a negative id leaves _id to the provider on insert.
        if (lap.getId() >= 0) {
            values.put("_id", lap.getId());
        }
        values.put("lap_counter", lap.getLapCounter());
        values.put("lap_time", lap.getLapTime());
        values.put("session_id_fk", lap.getSessionId());

        return values;
    }

    private Cursor getCircuitLapCursor(String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return contentResolver.query(CircuitLapsColumns.CONTENT_URI, projection, selection, selectionArgs, sortOrder);
    }

    @Override
    public Location createSessionSample(Cursor c) {
        final Location location = new TDTrainerLocation("");
        // Column indexes are looked up again on every call. The iterator below builds them once
        // per iteration instead.
        CachedSessionSamplesIndexes indexes = new CachedSessionSamplesIndexes(c);
        fillSessionSample(c, indexes, location);
        return location;
    }

    @Override
    public int bulkInsertSessionSamples(Location[] locations, int numberOfLocations, long sessionId) {

        // -1 means the whole array. Any other count inserts only the first numberOfLocations
        // entries and must not exceed locations.length. Returns the number of rows the provider
        // reports inserted.
        if (numberOfLocations == -1) {
            numberOfLocations = locations.length;
        }

        ContentValues[] locationValues = new ContentValues[numberOfLocations];
        for (int i = 0; i < numberOfLocations; i++) {
            locationValues[i] = createContentValues(locations[i], sessionId);
        }
        return contentResolver.bulkInsert(SessionSamplesColumns.CONTENT_URI, locationValues);
    }

    @Override
    public List<Location> getSessionSamplesBySessionId(long sessionId, boolean descending, int maxLocations) {
        String selection = "session_id_fk=?";
        String[] selectionArgs = new String[] { Long.toString(sessionId) };
        String sortOrder = "_id";
        // A limit in ascending order takes the latest samples, which are reversed back below
        if (descending || maxLocations > 0 && !descending) {
            sortOrder += " DESC";
        }
        // ContentResolver.query has no limit argument, so the limit rides on the end of the sort
        // order. This relies on the provider placing that string last in the SQL. With
        // maxLocations 50 and ascending order, the clause becomes "_id DESC LIMIT 50".
        if (maxLocations > 0) {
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

        // Ids 951 to 1000 were read as 1000 down to 951; reversing puts 951 first.
        if (maxLocations > 0 && !descending) {
            Collections.reverse(sessionSamples);
        }

        return sessionSamples;
    }

    @Override
    public List<Location> getSessionSamplesBySessionIdAndLap(long sessionId, int lapNumber) {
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
            // With several samples at the same timestamp, the smallest _id is returned.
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

            // If the session has no samples the subquery yields NULL. No _id equals NULL, so -1 is
            // returned.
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

        // Picks the latest sample of the session whose latitude is at most 90000000; rows above
        // that are skipped. Returns null when no row qualifies.
        String selection = "_id=(select max(_id) from sessionsamples WHERE session_id_fk=? AND latitude<=90000000)";
        String[] selectionArgs = new String[] { Long.toString(sessionId) };

        return findSessionSampleBy(selection, selectionArgs);
    }

    @Override
    public Location getLastValidSessionSample() {
        // Same rule as the per-session variant, but across all sessions.
        String selection = "_id=(select max(_id) from sessionsamples WHERE latitude<=90000000)";
        return findSessionSampleBy(selection, null);
    }

    @Override
    public Cursor getSessionSampleCursor(long sessionId, long startSessionSampleId, int maxLocations, boolean descending) {
        // A negative session id yields null rather than a cursor, and the iterator treats that as
        // having no rows.
        if (sessionId < 0) {
            return null;
        }

        String selection;
        String[] selectionArgs;
        if (startSessionSampleId >= 0) {
            // The start id is inclusive in both directions, so that sample is returned itself.
            // Descending reads toward smaller ids. A negative start id drops this bound entirely.
            selection = "session_id_fk=? AND _id" + (descending ? "<=" : ">=") + "?";
            selectionArgs = new String[] { Long.toString(sessionId), Long.toString(startSessionSampleId) };
        } else {
            selection = "session_id_fk=?";
            selectionArgs = new String[] { Long.toString(sessionId) };
        }

        String sortOrder = "_id";
        if (descending) {
            sortOrder += " DESC";
        }
        if (maxLocations > 0) {
            sortOrder += " LIMIT " + maxLocations;
        }

        return getSessionSampleCursor(null, selection, selectionArgs, sortOrder);
    }

    @Override
    public LocationIterator getSessionSampleLocationIterator(final long sessionId, final long startSessionSampleId, final boolean descending,
            final LocationFactory locationFactory) {

        if (locationFactory == null) {
            throw new IllegalArgumentException("locationFactory is null");
        }
        return new LocationIterator() {

            // -1 means no sample has been returned yet.
            private long lastSessionSampleId = -1;

            private Cursor cursor = getCursor(startSessionSampleId);

            private Cursor getCursor(long sessionSampleId) {
                Cursor cursor = getSessionSampleCursor(sessionId, sessionSampleId, defaultCursorBatchSize, descending);
                return cursor;

            }

            // The next batch starts just past the last row handed out, or one below it when
            // descending, so no sample is returned twice. After id 2000 ascending, the next batch
            // starts at 2001. While no row has been read yet the id is -1, and the query then
            // covers the whole session. The old cursor is closed before it is replaced.
            private boolean advanceCursorToNextBatch() {
                long sessionSampleId = lastSessionSampleId == -1 ? -1 : lastSessionSampleId + (descending ? -1 : 1);
                Log.d(TAG, "Advancing session sample id: " + sessionSampleId);
                cursor.close();
                cursor = getCursor(sessionSampleId);
                return cursor == null ? false : true;
            }

            // Field initializers run in textual order, so this must stay below the cursor field.
            // The column indexes are looked up once here and reused for every later batch. That
            // works because each batch query uses the same null projection and so the same column
            // layout. It is null only when the first query returned null, and then next() throws
            // before touching it.
            final CachedSessionSamplesIndexes indexes = cursor != null ? new CachedSessionSamplesIndexes(cursor) : null;

            @Override
            public long getLocationId() {
                return lastSessionSampleId;
            }

            // A batch holding exactly defaultCursorBatchSize rows may not be the end, so reaching
            // its last row triggers the next query. A shorter batch is known to be the last. With
            // 4000 samples and a batch size of 2000, the second batch is full too, so a third
            // query runs and comes back empty. isAfterLast is true on an empty cursor, which ends
            // the iteration.
            @Override
            public boolean hasNext() {
                if (cursor == null || cursor.isAfterLast()) {
                    return false;
                } else if (cursor.isLast()) {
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
                    // The first branch steps within the current batch. The second fetches the next
                    // batch and moves onto its first row; that happens when next() is called
                    // without hasNext() having already advanced.
                    if (cursor.moveToNext() || (advanceCursorToNextBatch() && cursor.moveToNext())) {
                        // Remembered so the next batch query and getLocationId() know where
                        // iteration stands.
                        lastSessionSampleId = cursor.getLong(indexes.idIndex);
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
                throw new UnsupportedOperationException();
            }

            @Override
            public void close() {
                if (cursor != null) {
                    cursor.close();
                    cursor = null;
                }
            }
        };

    }
}
