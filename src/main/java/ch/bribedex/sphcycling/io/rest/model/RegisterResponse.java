/*
 * Jackson fills the outcome and the new account's profile from the JSON answer and skips unknown
 * keys; unlike LoginResponse it has no data_count.
 */
package ch.bribedex.sphcycling.io.rest.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Answer to a registration: the outcome and the profile of the new account.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class RegisterResponse {
    @JsonProperty("success")
    private boolean success;

    @JsonProperty("error_code")
    private int errorCode;

    @JsonProperty("message")
    private String message;

    /**
     * Null when the answer carries no data object.
     */
    @JsonProperty("data")
    private ProfileRest profile;

    public boolean getSuccess() {
        return success;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }

    public ProfileRest getProfile() {
        return profile;
    }
}
