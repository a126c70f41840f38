/*
 * Maps the data array of a response onto a list of TestRest entries, null when that key is absent.
 */
package ch.bribedex.sphcycling.io.rest.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class TestListRest {
    private List<TestRest> testRests;

    @JsonProperty ("data")
    public List<TestRest> getTestRests() {
        return testRests;
    }

    @JsonProperty ("data")
    public void setTestRests(List<TestRest> testRests) {
        this.testRests = testRests;
    }
}
