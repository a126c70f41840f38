/*
 * Maps a JSON object of "id_local", "id" and "success" to a local id, remote id and success
 * string; IdsLocalRemoteExtendedRest nests a list of these under "subsessions".
 */
package ch.bribedex.sphcycling.io.rest.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class IdsLocalRemoteRest {
    /**
     * Absent keys leave the ids at 0 and success null.
     */
    private long localId;
    private long remoteId;
    private String success;

    @JsonProperty("id_local")
    public long getLocalId() {
        return localId;
    }

    @JsonProperty("id_local")
    public void setLocalId(long localId) {
        this.localId = localId;
    }

    @JsonProperty("id")
    public long getRemoteId() {
        return remoteId;
    }

    @JsonProperty("id")
    public void setRemoteId(long remoteId) {
        this.remoteId = remoteId;
    }

    @JsonProperty("success")
    public String getSuccess() {
        return success;
    }

    @JsonProperty("success")
    public void setSuccess(String success) {
        this.success = success;
    }
}
