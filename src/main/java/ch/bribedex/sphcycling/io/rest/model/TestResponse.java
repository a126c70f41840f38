package ch.bribedex.sphcycling.io.rest.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * Tests changed since the asked time, with the server time of the answer.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class TestResponse {
    @JsonProperty("data")
    private List<TestRest> tests;

    @JsonProperty("timestamp")
    private long timestamp;

    public List<TestRest> getTests() {
        return tests;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
