/*
 * Wraps the PathRest items sent in a path upload under the JSON key "data"; the list is null if
 * that key is missing.
 */
package ch.bribedex.sphcycling.io.rest.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class PathListRest {
    private List<PathRest> pathRests;

    @JsonProperty("data")
    public List<PathRest> getPathRests() {
        return pathRests;
    }

    @JsonProperty("data")
    public void setPathRests(List<PathRest> pathRests) {
        this.pathRests = pathRests;
    }
}
