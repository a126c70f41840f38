/*
 * Turns a speed into a pace and writes an elapsed time into the main timer view, showing a
 * placeholder when the time is -1.
 */
package ch.bribedex.sphcycling.util;

import android.app.Activity;
import android.widget.TextView;

import ch.bribedex.sphcycling.R;

public class StatsUtils {

    private StatsUtils() {}

    /**
     * Speed is multiplied by 3.6 (m/s to km/h); pace is minutes per km for unit 0, or minutes per
     * mile for any other unit. For example, 5 gives 18 km/h and 3.33 min/km. NaN, infinite, zero
     * or negative speeds return 0.
     */
    public static float computePaceFromSpeed(float speed, int measureUnits) {
        float pace = 0.0f;
        if(!Float.isNaN(speed) && !Float.isInfinite(speed) && speed > 0) {
            float speedKmh = (float)(speed * 3.6);
            if(measureUnits == 0) { // METRIC
                pace = (float)60.0f / speedKmh;
            } else { // IMPERIAL
                pace = (float)60.0f / (float)(speedKmh * 0.621371192237334);
            }
        }
        return pace;
    }

    public static void setTotalTimeValue(Activity activity, long elapsedTime) {
        setTimeValue(activity, R.id.aMain_Timer, elapsedTime);
    }

    private static void setTimeValue(Activity activity, int viewId, long time) {
        TextView view = (TextView)activity.findViewById(viewId);
        if (view != null) {
            view.setText(time == -1 ? activity.getString(R.string.value_unknown) : StringUtils.formatStandardTime(time, 0));
        }
    }
}
