// Stand-in for the forecast.io client (com.arcusweather.forecastio, served by no registry): reads
// a forecast answer; getCurrently() gives its "currently" block.
package com.arcusweather.forecastio;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

public class ForecastIOResponse {

    private final JsonNode mRoot;

    public ForecastIOResponse(String response) throws IOException {
        mRoot = new ObjectMapper().readTree(response);
    }

    public ForecastIODataPoint getCurrently() {
        return new ForecastIODataPoint(mRoot.get("currently"));
    }
}
