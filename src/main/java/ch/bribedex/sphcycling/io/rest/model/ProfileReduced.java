/*
 * Holds a user profile for Jackson to read from and write to JSON, with each getter and setter
 * pair bound to one snake_case key, so the Java names can change without touching the wire format.
 * Jackson builds an instance with the implicit no-arg constructor and then calls the setter only
 * for each key present, so a missing key leaves the field initializer in place.
 */
package ch.bribedex.sphcycling.io.rest.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Skips keys that have no matching setter here; under Jackson's default settings such keys would
 * otherwise fail the whole read.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ProfileReduced {
    /**
     * Strings start empty, so an absent key yields an empty string rather than null, though an
     * explicit JSON null is passed to the setter and stored as null.
     */
    private String username = "";
    private String email = "";
    private String firstName = "";
    private String lastName = "";
    /**
     * Bound to date_of_birth and kept as raw text; no parsing or format check happens here.
     */
    private String birthDate = "";

    /**
     * A float, so a decimal weight keeps only float precision; height, by contrast, is a whole
     * int.
     */
    private float weight = 0f;
    private int height = 0;

    /**
     * Gender, measuring system and country are ints stored as sent, with no range check or mapping
     * in this class.
     */
    private int gender = 0;
    private int measuringSystem = 0;
    private int country = 0;

    /**
     * Each setting is an int taken as is from a settings_ key; settingsTachimeter reads
     * settings_tachi and settingsTtsData reads settings_ttsdata.
     */
    private int settingsTts = 0;
    private int settingsTtsData = 0;
    private int settingsTachimeter = 0;
    private int settingsAutoStop = 0;
    private int settingsAutoSync = 0;

    /**
     * Bound to home_lat and home_lon; an absent coordinate reads as 0, the same value as a
     * coordinate sent as 0.
     */
    private double homeLatitude = 0d;
    private double homeLongitude = 0d;
    private int homeFlag = 0;

    /**
     * The key is set on both accessors so reading and writing use the same name; a rename must
     * change both annotations.
     */
    @JsonProperty ("username")
    public String getUsername() {
        return username;
    }

    @JsonProperty ("username")
    public void setUsername(String username) {
        this.username = username;
    }

    @JsonProperty ("email")
    public String getEmail() {
        return email;
    }

    @JsonProperty ("email")
    public void setEmail(String email) {
        this.email = email;
    }

    @JsonProperty ("first_name")
    public String getFirstName() {
        return firstName;
    }

    @JsonProperty ("first_name")
    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    @JsonProperty ("last_name")
    public String getLastName() {
        return lastName;
    }

    @JsonProperty ("last_name")
    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    @JsonProperty ("date_of_birth")
    public String getBirthDate() {
        return birthDate;
    }

    @JsonProperty ("date_of_birth")
    public void setBirthDate(String birthDate) {
        this.birthDate = birthDate;
    }

    @JsonProperty ("weight")
    public float getWeight() {
        return weight;
    }

    @JsonProperty ("weight")
    public void setWeight(float weight) {
        this.weight = weight;
    }

    @JsonProperty ("height")
    public int getHeight() {
        return height;
    }

    @JsonProperty ("height")
    public void setHeight(int height) {
        this.height = height;
    }

    @JsonProperty ("gender")
    public int getGender() {
        return gender;
    }

    @JsonProperty ("gender")
    public void setGender(int gender) {
        this.gender = gender;
    }

    @JsonProperty ("measuring_system")
    public int getMeasuringSystem() {
        return measuringSystem;
    }

    @JsonProperty ("measuring_system")
    public void setMeasuringSystem(int measuringSystem) {
        this.measuringSystem = measuringSystem;
    }

    @JsonProperty ("country")
    public int getCountry() {
        return country;
    }

    @JsonProperty ("country")
    public void setCountry(int country) {
        this.country = country;
    }

    @JsonProperty ("settings_tts")
    public int getSettingsTts() {
        return settingsTts;
    }

    @JsonProperty ("settings_tts")
    public void setSettingsTts(int settingsTts) {
        this.settingsTts = settingsTts;
    }

    @JsonProperty ("settings_ttsdata")
    public int getSettingsTtsData() {
        return settingsTtsData;
    }

    @JsonProperty ("settings_ttsdata")
    public void setSettingsTtsData(int settingsTtsData) {
        this.settingsTtsData = settingsTtsData;
    }

    @JsonProperty ("settings_tachi")
    public int getSettingsTachimeter() {
        return settingsTachimeter;
    }

    @JsonProperty ("settings_tachi")
    public void setSettingsTachimeter(int settingsTachimeter) {
        this.settingsTachimeter = settingsTachimeter;
    }

    @JsonProperty ("settings_autostop")
    public int getSettingsAutoStop() {
        return settingsAutoStop;
    }

    @JsonProperty ("settings_autostop")
    public void setSettingsAutoStop(int settingsAutoStop) {
        this.settingsAutoStop = settingsAutoStop;
    }

    @JsonProperty ("settings_autosync")
    public int getSettingsAutoSync() {
        return settingsAutoSync;
    }

    @JsonProperty ("settings_autosync")
    public void setSettingsAutoSync(int settingsAutoSync) {
        this.settingsAutoSync = settingsAutoSync;
    }

    @JsonProperty ("home_lat")
    public double getHomeLatitude() {
        return homeLatitude;
    }

    @JsonProperty ("home_lat")
    public void setHomeLatitude(double homeLatitude) {
        this.homeLatitude = homeLatitude;
    }

    @JsonProperty ("home_lon")
    public double getHomeLongitude() {
        return homeLongitude;
    }

    @JsonProperty ("home_lon")
    public void setHomeLongitude(double homeLongitude) {
        this.homeLongitude = homeLongitude;
    }

    @JsonProperty ("home_flag")
    public int getHomeFlag() {
        return homeFlag;
    }

    @JsonProperty ("home_flag")
    public void setHomeFlag(int homeFlag) {
        this.homeFlag = homeFlag;
    }
}
