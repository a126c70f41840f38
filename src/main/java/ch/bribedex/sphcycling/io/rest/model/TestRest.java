/*
 * Maps a test record and its list of samples between JSON and Java via Jackson. Jackson fills the
 * outer fields from keys such as test_type_id_fk and start_timestamp, then builds one nested
 * TestSampleRest for each element of the samples array; writing goes the other way through the
 * getters. Unknown keys are ignored at both levels, and any absent key leaves its field
 * initializer.
 */
package ch.bribedex.sphcycling.io.rest.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class TestRest {
    /**
     * No initializer, so the list is null, not empty, when the samples key is missing.
     */
    private List<TestSampleRest> testSampleRests;

    /**
     * A missing id gives 0 while a missing id_local gives -1; equipment_id also defaults to -1.
     */
    private long remoteId = 0L;
    private long localId = -1L;

    /**
     * Type, mode and location are Java bytes, so each holds a signed value from -128 to 127; the
     * type key is test_type_id_fk, not test_type.
     */
    private byte testType = 0;
    private byte testMode = 0;
    private byte testLocation = 0;

    /**
     * samplesCount comes from the payload as sent and is not compared with the size of the samples
     * list.
     */
    private int samplesCount = 0;
    private int samplesDuration = 0;
    /**
     * Increment and offset are floats, so decimal values keep only float precision.
     */
    private float samplesIncrement = 0f;

    /**
     * Timestamps are longs passed through unchanged; no unit conversion or check that stop follows
     * start happens here.
     */
    private long startTimestamp = 0L;
    private long stopTimestamp  = 0L;

    private float samplesOffset = 0f;
    private long createTimestamp = 0L;

    private long equipmentId = -1L;
    /**
     * readonly is an int rather than a boolean, taken as sent with a default of 0.
     */
    private int readonly  = 0;

    @JsonProperty ("id")
    public long getRemoteId() {
        return remoteId;
    }

    @JsonProperty ("id")
    public void setRemoteId(long remoteId) {
        this.remoteId = remoteId;
    }

    @JsonProperty ("id_local")
    public long getLocalId() {
        return localId;
    }

    @JsonProperty ("id_local")
    public void setLocalId(long localId) {
        this.localId = localId;
    }

    @JsonProperty ("test_type_id_fk")
    public byte getTestType() {
        return testType;
    }

    @JsonProperty ("test_type_id_fk")
    public void setTestType(byte testType) {
        this.testType = testType;
    }

    @JsonProperty ("test_mode")
    public byte getTestMode() {
        return testMode;
    }

    @JsonProperty ("test_mode")
    public void setTestMode(byte testMode) {
        this.testMode = testMode;
    }

    @JsonProperty ("test_location")
    public byte getTestLocation() {
        return testLocation;
    }

    @JsonProperty ("test_location")
    public void setTestLocation(byte testLocation) {
        this.testLocation = testLocation;
    }

    @JsonProperty ("samples_count")
    public int getSamplesCount() {
        return samplesCount;
    }

    @JsonProperty ("samples_count")
    public void setSamplesCount(int samplesCount) {
        this.samplesCount = samplesCount;
    }

    @JsonProperty ("samples_duration")
    public int getSamplesDuration() {
        return samplesDuration;
    }

    @JsonProperty ("samples_duration")
    public void setSamplesDuration(int samplesDuration) {
        this.samplesDuration = samplesDuration;
    }

    @JsonProperty ("samples_increment")
    public float getSamplesIncrement() {
        return samplesIncrement;
    }

    @JsonProperty ("samples_increment")
    public void setSamplesIncrement(float samplesIncrement) {
        this.samplesIncrement = samplesIncrement;
    }

    @JsonProperty ("start_timestamp")
    public long getStartTimestamp() {
        return startTimestamp;
    }

    @JsonProperty ("start_timestamp")
    public void setStartTimestamp(long startTimestamp) {
        this.startTimestamp = startTimestamp;
    }

    @JsonProperty ("stop_timestamp")
    public long getStopTimestamp() {
        return stopTimestamp;
    }

    @JsonProperty ("stop_timestamp")
    public void setStopTimestamp(long stopTimestamp) {
        this.stopTimestamp = stopTimestamp;
    }

    @JsonProperty ("samples_offset")
    public float getSamplesOffset() {
        return samplesOffset;
    }

    @JsonProperty ("samples_offset")
    public void setSamplesOffset(float samplesOffset) {
        this.samplesOffset = samplesOffset;
    }

    @JsonProperty ("create_timestamp")
    public long getCreateTimestamp() {
        return createTimestamp;
    }

    @JsonProperty ("create_timestamp")
    public void setCreateTimestamp(long createTimestamp) {
        this.createTimestamp = createTimestamp;
    }

    @JsonProperty ("equipment_id")
    public long getEquipmentId() {
        return equipmentId;
    }

    @JsonProperty ("equipment_id")
    public void setEquipmentId(long equipmentId) {
        this.equipmentId = equipmentId;
    }

    @JsonProperty ("readonly")
    public int getReadonly() {
        return readonly;
    }

    @JsonProperty ("readonly")
    public void setReadonly(int readonly) {
        this.readonly = readonly;
    }

    /**
     * Each element of samples becomes one TestSampleRest; element order is kept as in the array.
     */
    @JsonProperty ("samples")
    public List<TestSampleRest> getTestSampleRests() {
        return testSampleRests;
    }

    @JsonProperty ("samples")
    public void setTestSampleRests(List<TestSampleRest> testSampleRests) {
        this.testSampleRests = testSampleRests;
    }

    /**
     * Static so Jackson can instantiate it with no enclosing TestRest; unknown keys within a
     * sample are skipped.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class TestSampleRest {
        /**
         * Sample values default to 0 when their keys are missing; heart_rate is an int while
         * lactic_acid, sample_value and sample_step are floats.
         */
        private int heartrate = 0;
        private float lacticAcid = 0f;
        private float sampleValue = 0f;
        private float sampleStep = 0f;
        /**
         * sampleIndex is read from sample_index as sent; nothing here checks it against the
         * sample's place in the list.
         */
        private int sampleIndex = 0;

        @JsonProperty ("heart_rate")
        public int getHeartrate() {
            return heartrate;
        }

        @JsonProperty ("heart_rate")
        public void setHeartrate(int heartrate) {
            this.heartrate = heartrate;
        }

        @JsonProperty ("lactic_acid")
        public float getLacticAcid() {
            return lacticAcid;
        }

        @JsonProperty ("lactic_acid")
        public void setLacticAcid(float lacticAcid) {
            this.lacticAcid = lacticAcid;
        }

        @JsonProperty ("sample_value")
        public float getSampleValue() {
            return sampleValue;
        }

        @JsonProperty ("sample_value")
        public void setSampleValue(float sampleValue) {
            this.sampleValue = sampleValue;
        }

        @JsonProperty ("sample_step")
        public float getSampleStep() {
            return sampleStep;
        }

        @JsonProperty ("sample_step")
        public void setSampleStep(float sampleStep) {
            this.sampleStep = sampleStep;
        }

        @JsonProperty ("sample_index")
        public int getSampleIndex() {
            return sampleIndex;
        }

        @JsonProperty ("sample_index")
        public void setSampleIndex(int sampleIndex) {
            this.sampleIndex = sampleIndex;
        }
    }
}
