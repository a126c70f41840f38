/*
 * Jackson maps the answer's data object to the profile and ignores other keys; the profile stays
 * null when data is absent.
 */
package ch.bribedex.sphcycling.io.rest.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The stored profile of the user.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ProfileDownloadResponse {
    @JsonProperty("data")
    private ProfileRest profile;

    public ProfileRest getProfile() {
        return profile;
    }
}
