/*
 * Holds one nearby user as decoded from JSON: an id under "user_id", coordinates under "lat" and
 * "lon", a last-training value, a name and surname, a maximum level and an array of sport numbers.
 * Jackson creates it through the empty constructor and fills each field through its annotated
 * setter, and the class annotation makes it skip unknown keys.
 */
package ch.bribedex.sphcycling.io.rest.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class NearbyUserRest {

    private long rid = 0;
    private double latitude = 0;
    private double longitude = 0;
    private long lastTraining = 0;
    /**
     * name and surname use the keys "nome" and "cognome", so the JSON keys and Java names differ
     * and renaming the Java fields does not affect parsing.
     */
    private String name = "";
    private String surname = "";
    private int levelMax = 0;
    /**
     * sports has no initializer, so it is null, not an empty array, when the key is absent.
     */
    private int[] sports;

    public NearbyUserRest() {
    }

    @JsonProperty("user_id")
    public long getRid() {
        return rid;
    }

    @JsonProperty("user_id")
    public void setRid(long rid) {
        this.rid = rid;
    }

    @JsonProperty("lat")
    public double getLatitude() {
        return latitude;
    }

    @JsonProperty("lat")
    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    @JsonProperty("lon")
    public double getLongitude() {
        return longitude;
    }

    @JsonProperty("lon")
    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    @JsonProperty("last_training")
    public long getLastTraining() {
        return lastTraining;
    }

    @JsonProperty("last_training")
    public void setLastTraining(long lastTraining) {
        this.lastTraining = lastTraining;
    }

    @JsonProperty("nome")
    public String getName() {
        return name;
    }

    @JsonProperty("nome")
    public void setName(String name) {
        this.name = name;
    }

    @JsonProperty("cognome")
    public String getSurname() {
        return surname;
    }

    @JsonProperty("cognome")
    public void setSurname(String surname) {
        this.surname = surname;
    }

    @JsonProperty("level_max")
    public int getLevelMax() {
        return levelMax;
    }

    @JsonProperty("level_max")
    public void setLevelMax(int levelMax) {
        this.levelMax = levelMax;
    }

    @JsonProperty("sports")
    public int[] getSports() {
        return sports;
    }

    @JsonProperty("sports")
    public void setSports(int[] sports) {
        this.sports = sports;
    }
}
