package ch.bribedex.sphcycling.io.rest.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * Other users whose last position is near the asked one.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class NearbyUserResponse {
    @JsonProperty("data")
    private List<NearbyUserRest> nearbyUsers;

    public List<NearbyUserRest> getNearbyUsers() {
        return nearbyUsers;
    }
}
