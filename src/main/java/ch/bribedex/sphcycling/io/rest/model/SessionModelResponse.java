package ch.bribedex.sphcycling.io.rest.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * Session models changed since the asked time, with the server time of the answer.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SessionModelResponse {
    @JsonProperty("data")
    private List<SessionModelRest> sessionModels;

    @JsonProperty("timestamp")
    private long timestamp;

    public List<SessionModelRest> getSessionModels() {
        return sessionModels;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
