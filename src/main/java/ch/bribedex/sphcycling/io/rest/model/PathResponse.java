package ch.bribedex.sphcycling.io.rest.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * Paths changed since the asked time (or the one asked by id), with the server time of the
 * answer.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PathResponse {
    @JsonProperty("data")
    private List<PathRest> paths;

    @JsonProperty("timestamp")
    private long timestamp;

    public List<PathRest> getPaths() {
        return paths;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
