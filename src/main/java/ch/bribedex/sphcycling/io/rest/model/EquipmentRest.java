/*
 * Carries one equipment record between the app and the REST service as a Jackson-mapped bean. Each
 * field's getter and setter carry the same JSON key, so reading and writing use one name, and
 * several keys differ from the Java names. Jackson builds the object with the empty constructor
 * and then calls setters, so any key missing from the JSON leaves its field at the initializer.
 */
package ch.bribedex.sphcycling.io.rest.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Unknown JSON keys are skipped instead of failing deserialization, so extra fields from the
 * server do not break parsing.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class EquipmentRest {

    /**
     * remoteId defaults to 0 and localId to -1; a JSON object carrying just "id": 5 yields
     * remoteId 5 with localId still -1.
     */
    private long remoteId = 0;
    private long localId = -1;
    private String name = "";
    private long dataIns = 0;
    private long dataCalc = 0;
    /**
     * Both test ids, clothingId and toolCategoryId start at -1 when their keys are absent, while
     * the three float fields start at 0.
     */
    private long testIndoorId = -1;
    private long testOutdoorId = -1;
    private int clothingId = -1;
    private int toolCategoryId = -1;
    private float toolWeight = 0;
    private float ka = 0;
    private float cr = 0;
    /**
     * available and defaultChoice are ints rather than booleans, so the JSON carries numbers for
     * them; both default to 0.
     */
    private int available = 0;
    private int defaultChoice = 0;
    private String additionalParams = "";

    /**
     * Jackson needs this no-argument constructor to create the bean before applying setters.
     */
    public EquipmentRest() {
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

    @JsonProperty("name")
    public String getName() {
        return name;
    }

    @JsonProperty("name")
    public void setName(String name) {
        this.name = name;
    }

    @JsonProperty("data_ins")
    public long getDataIns() {
        return dataIns;
    }

    @JsonProperty("data_ins")
    public void setDataIns(long dataIns) {
        this.dataIns = dataIns;
    }

    /**
     * The Java name dataCalc is sent and read under "timestamp_calc", so a search for either name
     * alone will not find the other.
     */
    @JsonProperty("timestamp_calc")
    public long getDataCalc() {
        return dataCalc;
    }

    @JsonProperty("timestamp_calc")
    public void setDataCalc(long dataCalc) {
        this.dataCalc = dataCalc;
    }

    @JsonProperty("id_test_indoor")
    public long getTestIndoorId() {
        return testIndoorId;
    }

    @JsonProperty("id_test_indoor")
    public void setTestIndoorId(long testIndoorId) {
        this.testIndoorId = testIndoorId;
    }

    @JsonProperty("id_test_outdoor")
    public long getTestOutdoorId() {
        return testOutdoorId;
    }

    @JsonProperty("id_test_outdoor")
    public void setTestOutdoorId(long testOutdoorId) {
        this.testOutdoorId = testOutdoorId;
    }

    @JsonProperty("id_clothing")
    public int getClothingId() {
        return clothingId;
    }

    @JsonProperty("id_clothing")
    public void setClothingId(int clothingId) {
        this.clothingId = clothingId;
    }

    /**
     * toolCategoryId maps to the shorter key "id_category"; renaming the Java property leaves the
     * wire format unchanged because the key is fixed here.
     */
    @JsonProperty("id_category")
    public int getToolCategoryId() {
        return toolCategoryId;
    }

    @JsonProperty("id_category")
    public void setToolCategoryId(int toolCategoryId) {
        this.toolCategoryId = toolCategoryId;
    }

    @JsonProperty("weight")
    public float getToolWeight() {
        return toolWeight;
    }

    @JsonProperty("weight")
    public void setToolWeight(float toolWeight) {
        this.toolWeight = toolWeight;
    }

    @JsonProperty("power_ka")
    public float getKa() {
        return ka;
    }

    @JsonProperty("power_ka")
    public void setKa(float ka) {
        this.ka = ka;
    }

    @JsonProperty("power_cr")
    public float getCr() {
        return cr;
    }

    @JsonProperty("power_cr")
    public void setCr(float cr) {
        this.cr = cr;
    }

    @JsonProperty("available")
    public int getAvailable() {
        return available;
    }

    @JsonProperty("available")
    public void setAvailable(int available) {
        this.available = available;
    }

    @JsonProperty("defaultchoice")
    public int getDefaultChoice() {
        return defaultChoice;
    }

    @JsonProperty("defaultchoice")
    public void setDefaultChoice(int defaultChoice) {
        this.defaultChoice = defaultChoice;
    }

    @JsonProperty("additional_params")
    public String getAdditionalParams() {
        return additionalParams;
    }

    @JsonProperty("additional_params")
    public void setAdditionalParams(String additionalParams) {
        this.additionalParams = additionalParams;
    }
}
