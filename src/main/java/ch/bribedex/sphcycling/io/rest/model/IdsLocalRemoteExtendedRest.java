/*
 * Maps one JSON object pairing a local id ("id_local") with a remote id ("id"), a "success" string
 * and a nested "subsessions" list of IdsLocalRemoteRest, which carry the same three fields one
 * level down. It has no @JsonIgnoreProperties annotation, so Jackson's default handling of unknown
 * keys applies.
 */
package ch.bribedex.sphcycling.io.rest.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class IdsLocalRemoteExtendedRest {
    /**
     * With no initializers, missing ids read as 0 and a missing success or subsessions key leaves
     * null.
     */
    private long localId;
    private long remoteId;
    private List<IdsLocalRemoteRest> subsessionIds;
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

    @JsonProperty("subsessions")
    public List<IdsLocalRemoteRest> getSubsessionIds() {
        return subsessionIds;
    }

    @JsonProperty("subsessions")
    public void setSubsessionIds(List<IdsLocalRemoteRest> subsessionIds) {
        this.subsessionIds = subsessionIds;
    }
}
