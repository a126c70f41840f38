/*
 * Wraps a list of EquipmentRest items under the JSON key "data"; the Java name differs from that
 * key, and the list stays null when the key is absent.
 */
package ch.bribedex.sphcycling.io.rest.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class EquipmentListRest {
    private List<EquipmentRest> equipmentRests;

    @JsonProperty("data")
    public List<EquipmentRest> getEquipmentRests() {
        return equipmentRests;
    }

    @JsonProperty("data")
    public void setEquipmentRests(List<EquipmentRest> equipmentRests) {
        this.equipmentRests = equipmentRests;
    }
}
