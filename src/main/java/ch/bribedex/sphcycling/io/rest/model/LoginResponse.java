/*
 * Jackson fills these fields from the login answer's JSON keys and skips unknown keys; with no
 * setters, they are only set through deserialization.
 */
package ch.bribedex.sphcycling.io.rest.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Answer to a login: the outcome and, when it succeeds, the caller's profile.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class LoginResponse {
    @JsonProperty("success")
    private boolean success;

    /**
     * Stays 0 when the key is missing, as the int default.
     */
    @JsonProperty("error_code")
    private int errorCode;

    @JsonProperty("message")
    private String message;

    @JsonProperty("data_count")
    private int dataCount;

    /**
     * Stays null when the answer has no data key, so read it only once getSuccess is true.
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

    public int getDataCount() {
        return dataCount;
    }

    public ProfileRest getProfile() {
        return profile;
    }
}
