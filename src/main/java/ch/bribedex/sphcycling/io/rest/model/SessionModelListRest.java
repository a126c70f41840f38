/*
 * Wrapper for a data array of session models; with no ignoreUnknown here, any other top-level key
 * fails the read under Jackson's default settings.
 */
package ch.bribedex.sphcycling.io.rest.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class SessionModelListRest {
    private List<SessionModelRest> sessionModelRests;

    @JsonProperty ("data")
    public List<SessionModelRest> getSessionModelRests() {
        return sessionModelRests;
    }

    @JsonProperty ("data")
    public void setSessionModelRests(List<SessionModelRest> sessionModelRests) {
        this.sessionModelRests = sessionModelRests;
    }
}
