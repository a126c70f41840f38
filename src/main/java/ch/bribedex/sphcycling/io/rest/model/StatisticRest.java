/*
 * Holds one set of aggregated activity figures read from JSON, keyed by a type string, with each
 * accessor pair bound to one snake_case key; unknown keys are ignored and absent ones keep their
 * zero or empty defaults.
 */
package ch.bribedex.sphcycling.io.rest.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class StatisticRest {
    /**
     * type defaults to an empty string, so a missing key gives an empty string and not null.
     */
    private String type = "";
    /**
     * The Tot fields are bound to keys ending in _total, e.g. distanceTot to distance_total, so
     * searching for the Java name will not find the JSON key.
     */
    private int sessionCount = 0;
    private int timeTotal = 0;
    private float distanceTot = 0f;
    private float caloriesTot = 0f;
    private float energyTot = 0f;
    /**
     * timeMax and distanceMax are separate values from the payload; nothing here derives them from
     * the totals or checks them against each other.
     */
    private int timeMax = 0;
    private float distanceMax = 0f;

    @JsonProperty ("type")
    public String getType() {
        return type;
    }

    @JsonProperty ("type")
    public void setType(String type) {
        this.type = type;
    }

    @JsonProperty ("session_count")
    public int getSessionCount() {
        return sessionCount;
    }

    @JsonProperty ("session_count")
    public void setSessionCount(int sessionCount) {
        this.sessionCount = sessionCount;
    }

    @JsonProperty ("time_total")
    public int getTimeTotal() {
        return timeTotal;
    }

    @JsonProperty ("time_total")
    public void setTimeTotal(int timeTotal) {
        this.timeTotal = timeTotal;
    }

    @JsonProperty ("distance_total")
    public float getDistanceTot() {
        return distanceTot;
    }

    @JsonProperty ("distance_total")
    public void setDistanceTot(float distanceTot) {
        this.distanceTot = distanceTot;
    }

    @JsonProperty ("calories_total")
    public float getCaloriesTot() {
        return caloriesTot;
    }

    @JsonProperty ("calories_total")
    public void setCaloriesTot(float caloriesTot) {
        this.caloriesTot = caloriesTot;
    }

    @JsonProperty ("energy_total")
    public float getEnergyTot() {
        return energyTot;
    }

    @JsonProperty ("energy_total")
    public void setEnergyTot(float energyTot) {
        this.energyTot = energyTot;
    }

    @JsonProperty ("time_max")
    public int getTimeMax() {
        return timeMax;
    }

    @JsonProperty ("time_max")
    public void setTimeMax(int timeMax) {
        this.timeMax = timeMax;
    }

    @JsonProperty ("distance_max")
    public float getDistanceMax() {
        return distanceMax;
    }

    @JsonProperty ("distance_max")
    public void setDistanceMax(float distanceMax) {
        this.distanceMax = distanceMax;
    }
}
