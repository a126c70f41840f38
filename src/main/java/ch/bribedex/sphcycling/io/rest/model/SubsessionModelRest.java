/*
 * Maps a single subsession model to and from JSON through Jackson, binding each accessor pair to
 * one snake_case key and skipping unknown keys. Its fields match those of the nested subsession
 * type used inside session models, except that it carries id_local and status instead of the two
 * parent link ids and a position.
 */
package ch.bribedex.sphcycling.io.rest.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SubsessionModelRest {
    /**
     * A missing id yields 0 and a missing id_local yields -1, so the two defaults differ.
     */
    private long remoteId = 0L;
    private long localId = -1L;

    /**
     * Both strings default to empty, but an explicit JSON null replaces them with null.
     */
    private String name = "";
    private String description = "";

    /**
     * subsessionType is an int taken as is; no range check happens here.
     */
    private int subsessionType = 0;
    /**
     * The bis pair is a second min/max range beside the first; all four are floats, so decimals
     * keep float precision, and no ordering between min and max is enforced.
     */
    private float subsessionValueMin = 0f;
    private float subsessionValueMax = 0f;
    private float subsessionValueBisMin = 0f;
    private float subsessionValueBisMax = 0f;

    /**
     * duration and status are plain ints with no unit conversion or validation in this class.
     */
    private int duration = 0;
    private int status = 0;

    /**
     * id goes to remoteId; id_local is the separate local identifier.
     */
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

    @JsonProperty ("name")
    public String getName() {
        return name;
    }

    @JsonProperty ("name")
    public void setName(String name) {
        this.name = name;
    }

    @JsonProperty ("description")
    public String getDescription() {
        return description;
    }

    @JsonProperty ("description")
    public void setDescription(String description) {
        this.description = description;
    }

    @JsonProperty ("subsession_type")
    public int getSubsessionType() {
        return subsessionType;
    }

    @JsonProperty ("subsession_type")
    public void setSubsessionType(int subsessionType) {
        this.subsessionType = subsessionType;
    }

    @JsonProperty ("subsession_value_min")
    public float getSubsessionValueMin() {
        return subsessionValueMin;
    }

    @JsonProperty ("subsession_value_min")
    public void setSubsessionValueMin(float subsessionValueMin) {
        this.subsessionValueMin = subsessionValueMin;
    }

    @JsonProperty ("subsession_value_max")
    public float getSubsessionValueMax() {
        return subsessionValueMax;
    }

    @JsonProperty ("subsession_value_max")
    public void setSubsessionValueMax(float subsessionValueMax) {
        this.subsessionValueMax = subsessionValueMax;
    }

    @JsonProperty ("subsession_value_bis_min")
    public float getSubsessionValueBisMin() {
        return subsessionValueBisMin;
    }

    @JsonProperty ("subsession_value_bis_min")
    public void setSubsessionValueBisMin(float subsessionValueBisMin) {
        this.subsessionValueBisMin = subsessionValueBisMin;
    }

    @JsonProperty ("subsession_value_bis_max")
    public float getSubsessionValueBisMax() {
        return subsessionValueBisMax;
    }

    @JsonProperty ("subsession_value_bis_max")
    public void setSubsessionValueBisMax(float subsessionValueBisMax) {
        this.subsessionValueBisMax = subsessionValueBisMax;
    }

    @JsonProperty ("duration")
    public int getDuration() {
        return duration;
    }

    @JsonProperty ("duration")
    public void setDuration(int duration) {
        this.duration = duration;
    }

    @JsonProperty ("status")
    public int getStatus() {
        return status;
    }

    @JsonProperty ("status")
    public void setStatus(int status) {
        this.status = status;
    }
}
