/*
 * Holds one measurement of a test: heart rate, lactic acid, index, interval, value and step,
 * together with its local id and the id of its Test. Instances travel across Parcels on their own
 * or nested inside a Test. writeToParcel and the private Parcel constructor must keep the same
 * field order, since the parcel carries only the values in sequence.
 */
package ch.bribedex.sphcycling.content;

import android.os.Parcel;
import android.os.Parcelable;

public final class TestSample implements Parcelable {

    /**
     * id and testId start at -1; the constructors with arguments set testId but never id, which
     * stays -1 until setId or a parcel changes it.
     */
    private long id = -1;
    private int heartrate = 0;
    private float lacticAcid = 0;
    private int sampleIndex = 0;
    private float sampleInterval = 0;
    private float sampleValue = 0;
    private long testId = -1;
    private float sampleStep = 0.0f;

    public TestSample() {
        super();
    }

    /**
     * Sets only testId, heart rate, lactic acid and step, widening the int step to a float, so 3
     * becomes 3.0f. The index, interval and value stay 0.
     */
    public TestSample(long testId, byte testType, int sampleStep, int heartRate, float lacticAcid) {
        this.testId = testId;
        this.heartrate = heartRate;
        this.lacticAcid = lacticAcid;
        this.sampleStep = sampleStep;
    }

    public TestSample(long testId, int heartrate, float lacticAcid, int sampleIndex, float sampleInterval, float sampleValue, float sampleStep) {
        this.testId = testId;
        this.heartrate = heartrate;
        this.lacticAcid = lacticAcid;
        this.sampleIndex = sampleIndex;
        this.sampleInterval = sampleInterval;
        this.sampleValue = sampleValue;
        this.sampleStep = sampleStep;
    }

    /**
     * Test.readParcelable reaches this field when restoring nested samples, and it delegates to
     * the private Parcel constructor.
     */
    public static final Creator<TestSample> CREATOR = new Creator<TestSample>(){

        @Override
        public TestSample createFromParcel(Parcel source) {
            return new TestSample(source);
        }

        @Override
        public TestSample[] newArray(int size) {
            return new TestSample[size];
        }
    };

    /**
     * Returns 0 because the parcelled contents hold no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // the order of the variables in the bundle must be the same
        // of the one in the constructor private TestSample(Parcel source)
        dest.writeLong(id);
        dest.writeInt(heartrate);
        dest.writeFloat(lacticAcid);
        dest.writeInt(sampleIndex);
        dest.writeFloat(sampleInterval);
        dest.writeFloat(sampleValue);
        dest.writeLong(testId);
        dest.writeFloat(sampleStep);
    }

    private TestSample(Parcel source) {
        // the order of the variables in the bundle must be the same
        // of the one in writeToParcel
        id = source.readLong();
        heartrate = source.readInt();
        lacticAcid = source.readFloat();
        sampleIndex = source.readInt();
        sampleInterval = source.readFloat();
        sampleValue = source.readFloat();
        testId = source.readLong();
        sampleStep = source.readFloat();
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public int getHeartrate() {
        return heartrate;
    }

    public void setHeartrate(int heartrate) {
        this.heartrate = heartrate;
    }

    public float getLacticAcid() {
        return lacticAcid;
    }

    public void setLacticAcid(float lacticAcid) {
        this.lacticAcid = lacticAcid;
    }

    public int getSampleIndex() {
        return sampleIndex;
    }

    public void setSampleIndex(int sampleIndex) {
        this.sampleIndex = sampleIndex;
    }

    public float getSampleInterval() {
        return sampleInterval;
    }

    public void setSampleInterval(float sampleInterval) {
        this.sampleInterval = sampleInterval;
    }

    public float getSampleValue() {
        return sampleValue;
    }

    public void setSampleValue(float sampleValue) {
        this.sampleValue = sampleValue;
    }

    public long getTestId() {
        return testId;
    }

    public void setTestId(long testId) {
        this.testId = testId;
    }

    public float getSampleStep() {
        return sampleStep;
    }

    public void setSampleStep(float sampleStep) {
        this.sampleStep = sampleStep;
    }
}
