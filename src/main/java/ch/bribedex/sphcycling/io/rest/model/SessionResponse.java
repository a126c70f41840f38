package ch.bribedex.sphcycling.io.rest.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * Sessions changed since the asked time (or the one asked by id), just heads or with samples and
 * laps, with the server time of the answer.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SessionResponse {
    @JsonProperty("data")
    private List<SessionRest> sessions;

    @JsonProperty("timestamp")
    private long timestamp;

    public List<SessionRest> getSessions() {
        return sessions;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
