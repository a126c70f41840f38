package ch.bribedex.sphcycling.io.rest.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * Answer to a list upload or a single delete: the outcome, and per uploaded item its local id,
 * server id and success, with the server time of the upload.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class UploadAllResponse {
    @JsonProperty("success")
    private boolean success;

    @JsonProperty("error_code")
    private int errorCode;

    @JsonProperty("message")
    private String message;

    @JsonProperty("data_count")
    private int dataCount;

    @JsonProperty("data")
    private List<IdsLocalRemoteRest> ids;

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

    public List<IdsLocalRemoteRest> getIds() {
        return ids;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
