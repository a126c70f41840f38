// Stand-in for the forecast.io client (com.arcusweather.forecastio, served by no registry): asks
// the forecast service for one position and keeps the answer's text. The service address comes
// from the system property "forecastio.url" (default: forecast.io itself).
package com.arcusweather.forecastio;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class ForecastIO {

    private final String mUrl;
    private Map<String, String> mParams = new HashMap<String, String>();
    private String mResponse;

    public ForecastIO(String apiKey, double latitude, double longitude) {
        mUrl = System.getProperty("forecastio.url", "https://api.forecast.io/forecast") + "/" + apiKey + "/"
                + latitude + "," + longitude;
    }

    /** Query parameters of the request; "userAgent" goes into the User-Agent header instead. */
    public void setRequestParams(HashMap<String, String> params) {
        mParams = params;
    }

    public boolean makeRequest() {
        try {
            StringBuilder url = new StringBuilder(mUrl);
            char separator = '?';
            for (Map.Entry<String, String> param : mParams.entrySet()) {
                if (!param.getKey().equals("userAgent")) {
                    url.append(separator).append(param.getKey()).append('=').append(URLEncoder.encode(param.getValue(), "UTF-8"));
                    separator = '&';
                }
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(url.toString()).openConnection();
            if (mParams.containsKey("userAgent")) {
                connection.setRequestProperty("User-Agent", mParams.get("userAgent"));
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            in.close();
            mResponse = out.toString("UTF-8");
            return true;
        } catch (Exception e) {
            mResponse = null;
            return false;
        }
    }

    public String getResponseString() {
        return mResponse;
    }
}
