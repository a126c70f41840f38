/*
 * Holds one cycling test's settings, timing, sync state and list of samples, and moves all of it
 * across Android Parcels. The Parcel constructor and writeToParcel share one fixed field order,
 * followed by samplesCount nested TestSample parcelables. Because of this, any field added to one
 * must be added at the same position in the other. Sync status is derived from rid and synctime,
 * and newness from firstId; all three start at sentinel values until set. The scalar fields line
 * up one to one with the columns declared in TestsColumns.
 */
package ch.bribedex.sphcycling.content;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class Test implements Parcelable {

    public static final byte TEST_TYPE_SPEED = 1;
    public static final byte TEST_TYPE_POWER = 2;

    public static final byte TEST_MODE_CONCONI = 1;
    public static final byte TEST_MODE_MADER   = 2;

    // pause duration is negative if the user took the decision
    // to restart manually
    public static final int PAUSE_MANUAL = -1;
    public static final int PAUSE_NO = 0;

    /**
     * Values for the readonly field, which is kept as an int rather than a boolean and starts as
     * READONLY_NO.
     */
    public static final int READONLY_NO=0;
    public static final int READONLY_YES=1;

    public static final byte TEST_LOCATION_INDOOR  = 1;
    public static final byte TEST_LOCATION_OUTDOOR = 2;

    public static final int MIN_SAMPLES_NUMBER = 5;

    private long id=-1; // ID in the local database
    private long rid=0; // ID in the remote SERVER database
    private long synctime=-1; // Time of server sync if done
    // A test is in sync when it has a positive rid and a synctime other than -1

    private int samplesCount = 0;
    private int samplesDuration = 0;
    private float samplesIncrement = 0;
    private byte testType=0;
    private byte testMode=0;
    private long startTimestamp=0;
    private long stopTimestamp=0;
    private float samplesOffset=0;
    private long createTimestamp=0;
    private int pauseDuration=0;
    private byte testLocation=0;
    /**
     * Starts at -1, like id, firstId and lastId, and keeps that value until a setter or a parcel
     * supplies another.
     */
    private long equipmentId=-1;
    private int readonly=READONLY_NO;
    private int toBeDeleted=0;

    private long firstId=-1; // first test sample id (in the local db)
    private long lastId=-1; // last test sample id (in the local db)

    /**
     * Every constructor creates an empty list, so it is non-null unless setTestSamples is given
     * null.
     */
    private ArrayList<TestSample> testSamples;

    public Test() {
        super();
        testSamples = new ArrayList<>();
    }

    /**
     * Leaves id, rid, synctime, start and stop timestamps, readonly, toBeDeleted, firstId and
     * lastId at their defaults. A Test built here therefore reports isInSync() false and isNew()
     * true.
     */
    public Test(byte testType, byte testMode, int samplesCount, int samplesDuration, float samplesOffset, float samplesIncrement, long createTimestamp, int pauseDuration, byte testLocation, long equipmentId) {
        super();
        testSamples = new ArrayList<>();
        this.testType = testType;
        this.testMode = testMode;
        this.samplesCount = samplesCount;
        this.samplesDuration = samplesDuration;
        this.samplesOffset = samplesOffset;
        this.samplesIncrement = samplesIncrement;
        this.createTimestamp = createTimestamp;
        this.pauseDuration = pauseDuration;
        this.equipmentId = equipmentId;
        this.testLocation = testLocation;
    }

    /**
     * Android looks up this public static field named CREATOR to rebuild a Test from a Parcel. It
     * delegates to the private Parcel constructor.
     */
    public static final Parcelable.Creator<Test> CREATOR = new Creator<Test>() {
        @Override
        public Test createFromParcel(Parcel source) {
            return new Test(source);
        }
        @Override
        public Test[] newArray(int size) {
            return new Test[size];
        }
    };

    /**
     * Private so that Parcel input only arrives through CREATOR. Scalar fields come first and the
     * nested samples last, mirroring writeToParcel.
     */
    private Test(Parcel source) {
        testSamples = new ArrayList<>();
        // the order of the variables in the bundle must be the same
        // of the one in writeToParcel
        id = source.readLong();
        rid = source.readLong();
        synctime = source.readLong();
        samplesCount = source.readInt();
        samplesDuration = source.readInt();
        samplesIncrement = source.readFloat();
        testType = source.readByte();
        testMode = source.readByte();
        startTimestamp = source.readLong();
        stopTimestamp = source.readLong();
        samplesOffset = source.readFloat();
        createTimestamp = source.readLong();
        pauseDuration = source.readInt();
        testLocation = source.readByte();
        equipmentId = source.readLong();
        readonly = source.readInt();
        toBeDeleted = source.readInt();
        firstId = source.readLong();
        lastId = source.readLong();

        // then we need to get all the samples saved in this test
        ClassLoader classLoader = getClass().getClassLoader();
        // samplesCount, read a few lines above from the same parcel, sets how many nested samples
        // follow; with 0 the list stays empty. The class loader of Test is passed so
        // readParcelable can locate TestSample's CREATOR.
        for (int i=0; i<samplesCount; i++) {
            TestSample testPoint = (TestSample) source.readParcelable(classLoader);
            testSamples.add(testPoint);
        }
    }

    /**
     * Returns 0 because the parcelled contents hold no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        // the order must follow the one of the constructor private Test(Parcel source)
        dest.writeLong(id);
        dest.writeLong(rid);
        dest.writeLong(synctime);
        dest.writeInt(samplesCount);
        dest.writeInt(samplesDuration);
        dest.writeFloat(samplesIncrement);
        dest.writeByte(testType);
        dest.writeByte(testMode);
        dest.writeLong(startTimestamp);
        dest.writeLong(stopTimestamp);
        dest.writeFloat(samplesOffset);
        dest.writeLong(createTimestamp);
        dest.writeInt(pauseDuration);
        dest.writeByte(testLocation);
        dest.writeLong(equipmentId);
        dest.writeInt(readonly);
        dest.writeInt(toBeDeleted);
        dest.writeLong(firstId);
        dest.writeLong(lastId);

        // Writes exactly samplesCount samples from the start of testSamples, each with flags 0.
        // The list must hold at least that many entries, and entries beyond samplesCount are not
        // written. Keeping the count and the list size equal keeps both sides of the parcel in
        // step.
        for (int i=0; i<samplesCount; i++)
            dest.writeParcelable(testSamples.get(i), 0);
    }

    /**
     * Both conditions must hold. For example, rid 12 with synctime -1 gives false, and rid 0 gives
     * false whatever synctime is; only a positive rid together with a synctime other than -1 gives
     * true.
     */
    public boolean isInSync() {
        return (rid > 0 && synctime != -1)? true : false;
    }

    /**
     * True while firstId still holds its default -1, that is, until setFirstId or an incoming
     * parcel supplies another value.
     */
    public boolean isNew() {
        return firstId==-1? true : false;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getRid() {
        return rid;
    }

    public void setRid(long rid) {
        this.rid = rid;
    }

    public long getSynctime() {
        return synctime;
    }

    public void setSynctime(long synctime) {
        this.synctime = synctime;
    }

    public int getSamplesCount() {
        return samplesCount;
    }

    public void setSamplesCount(int samplesCount) {
        this.samplesCount = samplesCount;
    }

    public int getSamplesDuration() {
        return samplesDuration;
    }

    public void setSamplesDuration(int samplesDuration) {
        this.samplesDuration = samplesDuration;
    }

    public float getSamplesIncrement() {
        return samplesIncrement;
    }

    public void setSamplesIncrement(float samplesIncrement) {
        this.samplesIncrement = samplesIncrement;
    }

    public byte getTestType() {
        return testType;
    }

    public void setTestType(byte testType) {
        this.testType = testType;
    }

    public byte getTestMode() {
        return testMode;
    }

    public void setTestMode(byte testMode) {
        this.testMode = testMode;
    }

    public long getStartTimestamp() {
        return startTimestamp;
    }

    public void setStartTimestamp(long startTimestamp) {
        this.startTimestamp = startTimestamp;
    }

    public long getStopTimestamp() {
        return stopTimestamp;
    }

    public void setStopTimestamp(long stopTimestamp) {
        this.stopTimestamp = stopTimestamp;
    }

    public float getSamplesOffset() {
        return samplesOffset;
    }

    public void setSamplesOffset(float samplesOffset) {
        this.samplesOffset = samplesOffset;
    }

    public long getCreateTimestamp() {
        return createTimestamp;
    }

    public void setCreateTimestamp(long createTimestamp) {
        this.createTimestamp = createTimestamp;
    }

    public int getPauseDuration() {
        return pauseDuration;
    }

    public void setPauseDuration(int pauseDuration) {
        this.pauseDuration = pauseDuration;
    }

    public byte getTestLocation() {
        return testLocation;
    }

    public void setTestLocation(byte testLocation) {
        this.testLocation = testLocation;
    }

    public long getEquipmentId() {
        return equipmentId;
    }

    public void setEquipmentId(long equipmentId) {
        this.equipmentId = equipmentId;
    }

    public int getReadonly() {
        return readonly;
    }

    public void setReadonly(int readonly) {
        this.readonly = readonly;
    }

    public int getToBeDeleted() {
        return toBeDeleted;
    }

    public void setToBeDeleted(int toBeDeleted) {
        this.toBeDeleted = toBeDeleted;
    }

    public long getFirstId() {
        return firstId;
    }

    public void setFirstId(long firstId) {
        this.firstId = firstId;
    }

    public long getLastId() {
        return lastId;
    }

    public void setLastId(long lastId) {
        this.lastId = lastId;
    }

    /**
     * Does not change samplesCount. After adding samples, the caller must update the count, or
     * writeToParcel writes only the first samplesCount entries.
     */
    public void addTestSample(TestSample tp) {
        testSamples.add(tp);
    }

    /**
     * Returns the field itself, so changes made through it alter this Test's list.
     */
    public ArrayList<TestSample> getTestSamples() {
        return testSamples;
    }

    /**
     * Keeps the given reference as is and leaves samplesCount unchanged, so the count has to be
     * set separately to match the new list.
     */
    public void setTestSamples(ArrayList<TestSample> testSamples) {
        this.testSamples = testSamples;
    }

    @Override
    public String toString() {
        // Lists eleven fields; ids, sync data, start and stop times, the deletion flag, sample ids
        // and the samples themselves are left out.
        return "testType: " + getTestType() + " | testMode: " + getTestMode() + " | samplesCount: " + getSamplesCount() + " | samplesDuration: " + getSamplesDuration() + " | samplesOffset: "+ getSamplesOffset()+ " | samplesIncrement: " + getSamplesIncrement() + " | createTimestamp: " + getCreateTimestamp()  + " | pauseDuration: " + getPauseDuration() +  " | testLocation: " + getTestLocation() +  " | equipmentId: " + getEquipmentId()+  " | readonly: " + getReadonly();
    }
}
