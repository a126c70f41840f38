package ch.bribedex.sphcycling.io.rest.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * The user's totals, one entry per period (day, week, month, year), with the server time of the
 * answer.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class StatisticResponse {
    @JsonProperty("data")
    private List<StatisticRest> statistics;

    @JsonProperty("timestamp")
    private long timestamp;

    public List<StatisticRest> getStatistics() {
        return statistics;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
