/*
 * Holds only the outcome of the upload, filled by Jackson from the JSON keys with unknown keys
 * ignored.
 */
package ch.bribedex.sphcycling.io.rest.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Answer to a profile upload.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ProfileUploadResponse {
    @JsonProperty("success")
    private boolean success;

    /**
     * Stays 0 when the key is absent, as the int default.
     */
    @JsonProperty("error_code")
    private int errorCode;

    @JsonProperty("message")
    private String message;

    public boolean getSuccess() {
        return success;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }
}
