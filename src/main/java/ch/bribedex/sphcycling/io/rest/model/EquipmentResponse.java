package ch.bribedex.sphcycling.io.rest.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * Equipment changed since the asked time (or the one asked by id), with the server time of the
 * answer.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class EquipmentResponse {
    @JsonProperty("data")
    private List<EquipmentRest> equipments;

    @JsonProperty("timestamp")
    private long timestamp;

    public List<EquipmentRest> getEquipments() {
        return equipments;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
