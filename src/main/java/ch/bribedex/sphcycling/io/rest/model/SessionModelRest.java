/*
 * Carries a session model and its ordered subsession entries between JSON and Java via Jackson.
 * The outer object binds identifiers, a name and an effort value plus a subsessions array, and
 * Jackson fills that array by building one nested SessionModelSubsessionRest per element. Unknown
 * keys are ignored at both levels, and any key left out keeps its field initializer.
 */
package ch.bribedex.sphcycling.io.rest.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SessionModelRest {
    /**
     * No initializer, so it is null rather than empty when the payload has no subsessions key;
     * code iterating it must check for null.
     */
    private List<SessionModelSubsessionRest> sessionModelSubsessionRests;

    /**
     * remoteId defaults to 0 but localId to -1, so a payload without id_local reads as -1 while a
     * missing id reads as 0.
     */
    private long remoteId = 0L;
    private long localId = -1L;
    /**
     * Bound to data_ins and passed through as a long with no conversion.
     */
    private long dataIns = 0L;

    private String name = "";

    /**
     * Bound through its accessors to effort_estimation; an absent key leaves 0.
     */
    public int effortEstimation = 0;

    /**
     * The JSON key id maps to remoteId, not to localId, which has its own key id_local.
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

    @JsonProperty ("data_ins")
    public long getDataIns() {
        return dataIns;
    }

    @JsonProperty ("data_ins")
    public void setDataIns(long dataIns) {
        this.dataIns = dataIns;
    }

    @JsonProperty ("name")
    public String getName() {
        return name;
    }

    @JsonProperty ("name")
    public void setName(String name) {
        this.name = name;
    }

    @JsonProperty ("effort_estimation")
    public int getEffortEstimation() {
        return effortEstimation;
    }

    @JsonProperty ("effort_estimation")
    public void setEffortEstimation(int effortEstimation) {
        this.effortEstimation = effortEstimation;
    }

    /**
     * Each array element becomes a SessionModelSubsessionRest; a JSON null element is stored as a
     * null entry in the list.
     */
    @JsonProperty ("subsessions")
    public List<SessionModelSubsessionRest> getSessionModelSubsessionRests() {
        return sessionModelSubsessionRests;
    }

    @JsonProperty ("subsessions")
    public void setSessionModelSubsessionRests(List<SessionModelSubsessionRest> sessionModelSubsessionRests) {
        this.sessionModelSubsessionRests = sessionModelSubsessionRests;
    }

    /**
     * Static so Jackson can create it with its own no-arg constructor; a non-static inner class
     * would need an enclosing instance and could not be built from JSON this way. Unknown keys
     * inside each element are skipped.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class SessionModelSubsessionRest {
        private long remoteId = 0L;

        private String name = "";
        private String description = "";

        /**
         * Both link ids default to -1 when absent, while remoteId defaults to 0.
         */
        private long sessionModelId = -1;
        private long subsessionModelId = -1;

        private int subsessionType = 0;
        /**
         * Two min/max pairs of floats, read from subsession_value_min/max and
         * subsession_value_bis_min/max; no order between each min and its max is enforced.
         */
        private float subsessionValueMin = 0f;
        private float subsessionValueMax = 0f;
        private float subsessionValueBisMin = 0f;
        private float subsessionValueBisMax = 0f;

        private int duration = 0;
        /**
         * Nothing here reorders the list by position; the array order is kept as parsed.
         */
        private int position = 0;

        @JsonProperty ("id")
        public long getRemoteId() {
            return remoteId;
        }

        @JsonProperty ("id")
        public void setRemoteId(long remoteId) {
            this.remoteId = remoteId;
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

        @JsonProperty ("session_model_id")
        public long getSessionModelId() {
            return sessionModelId;
        }

        @JsonProperty ("session_model_id")
        public void setSessionModelId(long sessionModelId) {
            this.sessionModelId = sessionModelId;
        }

        @JsonProperty ("subsession_model_id")
        public long getSubsessionModelId() {
            return subsessionModelId;
        }

        @JsonProperty ("subsession_model_id")
        public void setSubsessionModelId(long subsessionModelId) {
            this.subsessionModelId = subsessionModelId;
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

        @JsonProperty ("position")
        public int getPosition() {
            return position;
        }

        @JsonProperty ("position")
        public void setPosition(int position) {
            this.position = position;
        }
    }
}
