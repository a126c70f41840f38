package ch.bribedex.sphcycling.io.rest.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * What changed on the server since the asked time: one entry per data type, in the order session,
 * sessionModel, subsessionModel, test, path, equipment, avatar, with the server time of the answer.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CheckUpdatesResponse {
    @JsonProperty("data")
    private List<ServerUpdates> serverUpdates;

    @JsonProperty("timestamp")
    private long timestamp;

    public List<ServerUpdates> getServerUpdates() {
        return serverUpdates;
    }

    public long getTimestamp() {
        return timestamp;
    }

    /**
     * The remote ids of one data type deleted and updated since the asked time.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class ServerUpdates {
        @JsonProperty("type")
        private String dataType;

        @JsonProperty("deleted")
        private List<Long> deleteIDs;

        @JsonProperty("updated")
        private List<Long> updateIDs;

        public String getDataType() {
            return dataType;
        }

        public List<Long> getDeleteIDs() {
            return deleteIDs;
        }

        public List<Long> getUpdateIDs() {
            return updateIDs;
        }
    }
}
