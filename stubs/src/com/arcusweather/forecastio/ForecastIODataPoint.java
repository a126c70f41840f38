// Stand-in for the forecast.io client (com.arcusweather.forecastio, served by no registry): one
// block of a forecast answer, its values read as text.
package com.arcusweather.forecastio;

import com.fasterxml.jackson.databind.JsonNode;

public class ForecastIODataPoint {

    private final JsonNode mNode;

    ForecastIODataPoint(JsonNode node) {
        mNode = node;
    }

    /** The named value as text, or null when the block doesn't hold it. */
    public String getValue(String name) {
        JsonNode value = mNode.get(name);
        return value == null ? null : value.asText();
    }
}
