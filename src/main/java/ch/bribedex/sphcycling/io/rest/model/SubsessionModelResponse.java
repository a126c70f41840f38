package ch.bribedex.sphcycling.io.rest.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * Subsession models changed since the asked time, with the server time of the answer.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SubsessionModelResponse {
    @JsonProperty("data")
    private List<SubsessionModelRest> subsessionModels;

    @JsonProperty("timestamp")
    private long timestamp;

    public List<SubsessionModelRest> getSubsessionModels() {
        return subsessionModels;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
