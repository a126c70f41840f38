/*
 * Describes one path as exchanged with the REST service: ids, timestamps, descriptive text,
 * aggregate figures such as distance, speed, power and times, a privacy setting and a list of
 * points. Jackson fills it through the empty constructor and annotated setters, so fields keep
 * their initializers when a key is missing. The nested PathPointRest class holds each point's
 * coordinates, altitude and position. PathListRest carries a list of these as the body of
 * PathResource.upload.
 */
package ch.bribedex.sphcycling.io.rest.model;

import ch.bribedex.sphcycling.Constants;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * Unknown keys are ignored here; PathPointRest carries its own annotation, since this one does not
 * cover a nested class.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PathRest {

    /**
     * remoteId starts at 0 while localId and sessionId start at -1, so an incoming object with
     * just "id": 12 has localId -1 and sessionId -1.
     */
    private long remoteId = 0;
    private long localId = -1;
    //id of the session associated
    private long sessionId = -1;
    /**
     * Timestamps dataIns and dataUpd default to 0 when missing.
     */
    private long dataIns = 0;
    private long dataUpd = 0;
    private String name = "";
    private String description = "";
    private int elevationGain = 0;
    private int executionsCount = 0;
    /**
     * distanceTot, speedAvg and powerAvg are floats keyed "distance_total", "avg_speed" and
     * "avg_power"; the word order in the keys differs from the Java names, which matters when
     * searching JSON for a field.
     */
    private float distanceTot = 0;
    private float speedAvg = 0;
    private float powerAvg = 0;
    /**
     * The three time fields are ints defaulting to 0 and use the keys "min_time", "avg_time" and
     * "max_time".
     */
    private int timeMin = 0;
    private int timeAvg = 0;
    private int timeMax = 0;
    private int vote = 0;
    /**
     * sportSourceId is sent as "sport_id_source" and is -1 when absent.
     */
    private long sportSourceId = -1;
    /**
     * privacy defaults to Constants.PRIVACY_PUBLIC rather than 0, so a JSON object lacking
     * "privacy" is read with that constant's value.
     */
    private int privacy = Constants.PRIVACY_PUBLIC;
    private long imported = 0;
    /**
     * The point list has no initializer, so a path without a "points" key deserializes with a null
     * list, not an empty one.
     */
    private List<PathPointRest> pathPointRests;

    public PathRest() {
    }

    @JsonProperty("id")
    public long getRemoteId() {
        return remoteId;
    }

    @JsonProperty("id")
    public void setRemoteId(long remoteId) {
        this.remoteId = remoteId;
    }

    @JsonProperty("id_local")
    public long getLocalId() {
        return localId;
    }

    @JsonProperty("id_local")
    public void setLocalId(long localId) {
        this.localId = localId;
    }

    @JsonProperty("session_id")
    public long getSessionId() {
        return sessionId;
    }

    @JsonProperty("session_id")
    public void setSessionId(long sessionId) {
        this.sessionId = sessionId;
    }

    @JsonProperty("data_ins")
    public long getDataIns() {
        return dataIns;
    }

    @JsonProperty("data_ins")
    public void setDataIns(long dataIns) {
        this.dataIns = dataIns;
    }

    @JsonProperty("data_upd")
    public long getDataUpd() {
        return dataUpd;
    }

    @JsonProperty("data_upd")
    public void setDataUpd(long dataUpd) {
        this.dataUpd = dataUpd;
    }

    @JsonProperty("name")
    public String getName() {
        return name;
    }

    @JsonProperty("name")
    public void setName(String name) {
        this.name = name;
    }

    @JsonProperty("description")
    public String getDescription() {
        return description;
    }

    @JsonProperty("description")
    public void setDescription(String description) {
        this.description = description;
    }

    @JsonProperty("elevation_gain")
    public int getElevationGain() {
        return elevationGain;
    }

    @JsonProperty("elevation_gain")
    public void setElevationGain(int elevationGain) {
        this.elevationGain = elevationGain;
    }

    @JsonProperty("executions_count")
    public int getExecutionsCount() {
        return executionsCount;
    }

    @JsonProperty("executions_count")
    public void setExecutionsCount(int executionsCount) {
        this.executionsCount = executionsCount;
    }

    @JsonProperty("distance_total")
    public float getDistanceTot() {
        return distanceTot;
    }

    @JsonProperty("distance_total")
    public void setDistanceTot(float distanceTot) {
        this.distanceTot = distanceTot;
    }

    @JsonProperty("avg_speed")
    public float getSpeedAvg() {
        return speedAvg;
    }

    @JsonProperty("avg_speed")
    public void setSpeedAvg(float speedAvg) {
        this.speedAvg = speedAvg;
    }

    @JsonProperty("avg_power")
    public float getPowerAvg() {
        return powerAvg;
    }

    @JsonProperty("avg_power")
    public void setPowerAvg(float powerAvg) {
        this.powerAvg = powerAvg;
    }

    @JsonProperty("min_time")
    public int getTimeMin() {
        return timeMin;
    }

    @JsonProperty("min_time")
    public void setTimeMin(int timeMin) {
        this.timeMin = timeMin;
    }

    @JsonProperty("avg_time")
    public int getTimeAvg() {
        return timeAvg;
    }

    @JsonProperty("avg_time")
    public void setTimeAvg(int timeAvg) {
        this.timeAvg = timeAvg;
    }

    @JsonProperty("max_time")
    public int getTimeMax() {
        return timeMax;
    }

    @JsonProperty("max_time")
    public void setTimeMax(int timeMax) {
        this.timeMax = timeMax;
    }

    @JsonProperty("vote")
    public int getVote() {
        return vote;
    }

    @JsonProperty("vote")
    public void setVote(int vote) {
        this.vote = vote;
    }

    @JsonProperty("sport_id_source")
    public long getSportSourceId() {
        return sportSourceId;
    }

    @JsonProperty("sport_id_source")
    public void setSportSourceId(long sportSourceId) {
        this.sportSourceId = sportSourceId;
    }

    @JsonProperty("privacy")
    public int getPrivacy() {
        return privacy;
    }

    @JsonProperty("privacy")
    public void setPrivacy(int privacy) {
        this.privacy = privacy;
    }

    @JsonProperty("imported")
    public long getImported() {
        return imported;
    }

    @JsonProperty("imported")
    public void setImported(long imported) {
        this.imported = imported;
    }

    /**
     * Points are read and written under the key "points", while the Java property name is
     * pathPointRests.
     */
    @JsonProperty("points")
    public List<PathPointRest> getPathPointRests() {
        return pathPointRests;
    }

    @JsonProperty("points")
    public void setPathPointRests(List<PathPointRest> pathPointRests) {
        this.pathPointRests = pathPointRests;
    }


    /**
     * PathPointRest is static, so Jackson can instantiate it without an enclosing PathRest
     * instance.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class PathPointRest {
        /**
         * altitude and position are ints while the coordinates are doubles; all four start at 0.
         */
        private double latitude = 0;
        private double longitude = 0;
        private int altitude = 0;
        private int position = 0;

        /**
         * No-argument constructor used by Jackson to create each point before its setters run.
         */
        public PathPointRest() {
        }

        @JsonProperty("latitude")
        public double getLatitude() {
            return latitude;
        }

        @JsonProperty("latitude")
        public void setLatitude(double latitude) {
            this.latitude = latitude;
        }

        @JsonProperty("longitude")
        public double getLongitude() {
            return longitude;
        }

        @JsonProperty("longitude")
        public void setLongitude(double longitude) {
            this.longitude = longitude;
        }

        @JsonProperty("altitude")
        public int getAltitude() {
            return altitude;
        }

        @JsonProperty("altitude")
        public void setAltitude(int altitude) {
            this.altitude = altitude;
        }

        @JsonProperty("position")
        public int getPosition() {
            return position;
        }

        @JsonProperty("position")
        public void setPosition(int position) {
            this.position = position;
        }
    }
}
