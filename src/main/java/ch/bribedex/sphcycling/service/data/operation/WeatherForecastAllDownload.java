package ch.bribedex.sphcycling.service.data.operation;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;

import ch.bribedex.sphcycling.Log;
import ch.bribedex.sphcycling.R;
import ch.bribedex.sphcycling.content.TDTrainerProviderUtils;
import ch.bribedex.sphcycling.content.WeatherForecast;
import ch.bribedex.sphcycling.util.PrefUtils;
import ch.bribedex.sphcycling.util.SystemUtils;

import com.arcusweather.forecastio.ForecastIO;
import com.arcusweather.forecastio.ForecastIOResponse;
import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.exception.DataException;
import com.foxykeep.datadroid.requestmanager.Request;
import com.foxykeep.datadroid.service.RequestService;

import java.util.HashMap;

/**
 * Operation that downloads the current weather forecast data.
 * 
 */
public class WeatherForecastAllDownload implements RequestService.Operation {

    /* ***************************************************** */
    /* ************* Static Fields Definition ************** */
    /* ***************************************************** */

    public static final String TAG = "SPH." + WeatherForecastAllDownload.class.getSimpleName();


    /* ***************************************************** */
    /* ************** Private Fields Definition ************* */
    /* ***************************************************** */

    private Bundle bundle;

    private TDTrainerProviderUtils tdtProviderUtils;


    /* ***************************************************** */
    /* ************** Constructors Definition ************** */
    /* ***************************************************** */

    /**
     * Constructor.
     */
    public WeatherForecastAllDownload() {
        // Required empty constructor
    }


    /* ***************************************************** */
    /* ***************** Public Interface ****************** */
    /* ***************************************************** */

    @Override
    public Bundle execute(Context context, Request request) throws ConnectionException, DataException {
        // A fresh bundle is built on each call. The result flag starts false, so every early exit,
        // including the no-network path, reports failure.
        bundle = new Bundle();
        bundle.putBoolean("ch.bribedex.sphcycling.extra.weatherForecastDownloadResult", false);
        if (!SystemUtils.isGenericNetworkConnected(context)) {
            // If there is no network connections, abort the synchronization
            Log.e(TAG, "Synchronization procedure aborted!");
        }
        else {
            // This has to be set before downloadAllWeatherForecast runs, because that method uses
            // tdtProviderUtils without checking it.
            this.tdtProviderUtils = TDTrainerProviderUtils.Factory.get(context);
            // Download the weather forecast
            Log.d(TAG, "Downloading new weather forecast...");
            // The bundle returned here still carries the false flag set at the start.
            if (downloadAllWeatherForecast(context) == false) {
                return bundle;
            }
            else {
                bundle.putBoolean("ch.bribedex.sphcycling.extra.weatherForecastDownloadResult", true);
            }
        }

        return bundle;
    }


    /**
     * Returns true only after a forecast has been parsed, inserted into the database and copied
     * into preferences. Any exception, including a field that cannot be parsed as a number, ends
     * in the catch block and zeroes the preference values. Call this only after tdtProviderUtils
     * has been set.
     */
    public boolean downloadAllWeatherForecast(Context context) {
        try {
            long lastSessionId = PrefUtils.getLong(context, R.string.recording_session_id_key);
            // -1 means no recording session exists.
            if (lastSessionId == -1) {
                // In this case the session has not yet started and no data can then be downloaded
                PrefUtils.setFloat(context, R.string.recording_wind_speed_key, 0);
                // Only wind speed and bearing are zeroed on this path. Temperature keeps its last
                // stored value.
                PrefUtils.setFloat(context, R.string.recording_wind_bearing_key, 0);
                return false;
            }

            // The forecast is tied to a single position: the last valid sample of the current
            // session.
            Location lastLocation = tdtProviderUtils.getLastValidSessionSample(lastSessionId);
            if (lastLocation == null) {
                // In this case no samples associated with this session have so far been inserted
                // into the database and therefore no data can be downloaded at this stage
                PrefUtils.setFloat(context, R.string.recording_wind_speed_key, 0);
                PrefUtils.setFloat(context, R.string.recording_wind_bearing_key, 0);
                return false;
            }

            // Retrieve latitude and longitude given that it is possible to associate the download
            // of the weather parameters with only one sample location (the last in this case)
            String apikey = "YOUR_FORECAST_IO_API_KEY";
            double latitude = lastLocation.getLatitude();
            double longitude = lastLocation.getLongitude();
            ForecastIO forecast = new ForecastIO(apikey, latitude, longitude);

            HashMap<String, String> options = new HashMap<String, String>();
            // SI units give temperature in degrees Celsius and wind speed in metres per second.
            options.put("units", "si");
            // Only the "currently" block is read below. Excluding the other blocks keeps the
            // response small.
            options.put("exclude", "minutely,hourly,daily,alerts,flags");
            options.put("userAgent", "Custom User Agent 1.0");
            forecast.setRequestParams(options);

            forecast.makeRequest();

            String response = forecast.getResponseString();
            ForecastIOResponse response2 = new ForecastIOResponse(response);

            // Every value arrives as a string. The parse calls below throw if a value is not
            // numeric, and the catch block handles that.
            String currentTime = response2.getCurrently().getValue("time");
            String currentWeather = response2.getCurrently().getValue("summary");
            String currentTemperature = response2.getCurrently().getValue("temperature");
            String currentWindSpeed = response2.getCurrently().getValue("windSpeed");
            String currentWindBearing = response2.getCurrently().getValue("windBearing");
            if (currentWindBearing == null) {
                // The bearing is left out in calm weather
                currentWindBearing = "0";
            }
            Log.d(TAG, "currentTime: " + currentTime + " | currentWeather: " + currentWeather
                    + " | currentTemperature: " + currentTemperature + " | currentWindSpeed: " + currentWindSpeed
                    + " | currentWindBearing: " + currentWindBearing);

            // Build container for the current weather forecast value
            WeatherForecast weatherForecast = new WeatherForecast();
            weatherForecast.setTimestamp(Long.parseLong(currentTime));
            weatherForecast.setSummary(currentWeather);
            weatherForecast.setTemperature(Float.parseFloat(currentTemperature));
            weatherForecast.setWindSpeed(Float.parseFloat(currentWindSpeed));
            weatherForecast.setWindBearing(Float.parseFloat(currentWindBearing));
            // Links the row to the same session whose last sample supplied the coordinates.
            weatherForecast.setSessionId(lastSessionId);
            // Insert current weather forecast value into database
            tdtProviderUtils.insertWeatherForecast(weatherForecast);

            // Store current temperature, wind speed and wind direction preferences
            PrefUtils.setFloat(context, R.string.recording_temperature_key, Float.parseFloat(currentTemperature));
            // Preferences are updated only after the database insert has returned, so they always
            // mirror a stored forecast.
            PrefUtils.setFloat(context, R.string.recording_wind_speed_key, Float.parseFloat(currentWindSpeed));
            PrefUtils.setFloat(context, R.string.recording_wind_bearing_key, Float.parseFloat(currentWindBearing));
            return true;
        }
        catch (Exception e) {
            e.printStackTrace();
            // After any failure all three values are 0. A reader cannot tell this apart from a
            // real calm reading.
            PrefUtils.setFloat(context, R.string.recording_temperature_key, 0);
            PrefUtils.setFloat(context, R.string.recording_wind_speed_key, 0);
            PrefUtils.setFloat(context, R.string.recording_wind_bearing_key, 0);
            return false;
        }
    }

}
