package ch.bribedex.sphcycling;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import ch.bribedex.sphcycling.util.PrefUtils;

/**
 *
 * Broadcast Receiver that lets us know when the battery is low
 *
 */
public class BatteryBroadcastReceiver extends BroadcastReceiver {
    /**
     * Any broadcast delivered here sets the low-battery flag; the intent is not inspected, and
     * nothing here clears the flag.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        PrefUtils.setBoolean(context, R.string.recording_low_battery_key, true);
    }
}
