package ch.bribedex.sphcycling.io.rest.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The full profile the server answers: the editable part plus the user id, the avatar URL and the
 * account level with its expiry (0 when it never expires).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ProfileRest extends ProfileReduced {
    @JsonProperty("user_id")
    private long userId;

    @JsonProperty("avatar")
    private String avatar = "";

    @JsonProperty("account_level")
    private int accountLevel;

    @JsonProperty("account_expire")
    private long accountExpire;

    public long getUserId() {
        return userId;
    }

    public String getAvatar() {
        return avatar;
    }

    public int getAccountLevel() {
        return accountLevel;
    }

    public long getAccountExpire() {
        return accountExpire;
    }
}
