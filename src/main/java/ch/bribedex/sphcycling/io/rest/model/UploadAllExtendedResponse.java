/*
 * Jackson reads the upload answer's keys into these fields and ignores others; the only difference
 * from UploadAllResponse is the element type of ids, which adds the subsession server ids.
 */
package ch.bribedex.sphcycling.io.rest.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * Answer to a session upload: like UploadAllResponse, and each item also carries the server ids
 * of the session's subsessions.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class UploadAllExtendedResponse {
    @JsonProperty("success")
    private boolean success;

    @JsonProperty("error_code")
    private int errorCode;

    @JsonProperty("message")
    private String message;

    @JsonProperty("data_count")
    private int dataCount;

    /**
     * One entry per uploaded item, pairing its local id with its server id; null when data is
     * missing.
     */
    @JsonProperty("data")
    private List<IdsLocalRemoteExtendedRest> ids;

    /**
     * Server time of the upload, 0 if the key is missing.
     */
    @JsonProperty("timestamp")
    private long timestamp;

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

    public List<IdsLocalRemoteExtendedRest> getIds() {
        return ids;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
