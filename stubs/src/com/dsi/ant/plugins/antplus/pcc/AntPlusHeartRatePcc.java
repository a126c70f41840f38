// Stand-in for the ANT+ plug-in library (com.dsi.ant), which no registry serves: not the real library.
package com.dsi.ant.plugins.antplus.pcc;

import android.app.Activity;
import android.content.Context;

import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;
import com.dsi.ant.plugins.antplus.pccbase.PccReleaseHandle;

import java.math.BigDecimal;
import java.util.EnumSet;

public class AntPlusHeartRatePcc extends AntPluginPcc {

    public enum DataState { LIVE_DATA, ZERO_DETECTED, INITIAL_VALUE, UNRECOGNIZED }

    public interface IHeartRateDataReceiver {
        void onNewHeartRateData(long estTimestamp, EnumSet<EventFlag> eventFlags, int computedHeartRate,
                long heartBeatCount, BigDecimal heartBeatEventTime, DataState dataState);
    }

    private long heartBeatCount;

    /** The search dialog form: the stand-in picks the first device it finds. */
    public static PccReleaseHandle<AntPlusHeartRatePcc> requestAccess(Activity userActivity, Context bindToContext,
            boolean skipPreferredSearch, int searchProximityThreshold,
            IPluginAccessResultReceiver<AntPlusHeartRatePcc> resultReceiver, IDeviceStateChangeReceiver stateReceiver) {
        return request(new AntPlusHeartRatePcc(), 0, resultReceiver, stateReceiver);
    }

    public static PccReleaseHandle<AntPlusHeartRatePcc> requestAccess(Context bindToContext, int antDeviceNumber,
            int searchProximityThreshold, IPluginAccessResultReceiver<AntPlusHeartRatePcc> resultReceiver,
            IDeviceStateChangeReceiver stateReceiver) {
        return request(new AntPlusHeartRatePcc(), antDeviceNumber, resultReceiver, stateReceiver);
    }

    public void subscribeHeartRateDataEvent(IHeartRateDataReceiver receiver) {
        subscribe(IHeartRateDataReceiver.class, receiver);
    }

    /** Hands a heart rate (bpm) to every live heart-rate monitor's receiver. */
    public static void deliverHeartRate(int computedHeartRate) {
        for (AntPlusHeartRatePcc pcc : live(AntPlusHeartRatePcc.class)) {
            IHeartRateDataReceiver receiver = pcc.receiver(IHeartRateDataReceiver.class);
            if (receiver != null) {
                long now = nextTimestamp();
                // Unlike a real monitor, which reports the sensor's own beat count and beat time,
                // this stub adds one beat per delivery and gives the delivery timestamp divided by
                // 1000 as the beat event time.
                receiver.onNewHeartRateData(now, noFlags(), computedHeartRate, ++pcc.heartBeatCount,
                        new BigDecimal(now).divide(new BigDecimal(1000)), DataState.LIVE_DATA);
            }
        }
    }
}
