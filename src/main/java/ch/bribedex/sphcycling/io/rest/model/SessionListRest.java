/*
 * Wraps a JSON object whose data array is read into a list of SessionRest; the list stays null
 * when data is absent.
 */
package ch.bribedex.sphcycling.io.rest.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class SessionListRest {
    private List<SessionRest> sessionRests;

    @JsonProperty ("data")
    public List<SessionRest> getSessionRests() {
        return sessionRests;
    }

    @JsonProperty ("data")
    public void setSessionRests(List<SessionRest> sessionRests) {
        this.sessionRests = sessionRests;
    }
}
