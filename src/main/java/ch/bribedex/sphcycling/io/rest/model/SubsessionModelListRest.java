/*
 * Reads the data array into SubsessionModelRest items; the list field has no initializer, so it is
 * null, not empty, when data is missing.
 */
package ch.bribedex.sphcycling.io.rest.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class SubsessionModelListRest {
    private List<SubsessionModelRest> subsessionModelRests;

    @JsonProperty ("data")
    public List<SubsessionModelRest> getSubsessionModelRests() {
        return subsessionModelRests;
    }

    @JsonProperty ("data")
    public void setSubsessionModelRests(List<SubsessionModelRest> subsessionModelRests) {
        this.subsessionModelRests = subsessionModelRests;
    }
}
