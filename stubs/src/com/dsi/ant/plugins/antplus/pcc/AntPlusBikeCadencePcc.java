// Stand-in for the ANT+ plug-in library (com.dsi.ant), which no registry serves: not the real library.
package com.dsi.ant.plugins.antplus.pcc;

import android.app.Activity;
import android.content.Context;

import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;
import com.dsi.ant.plugins.antplus.pccbase.PccReleaseHandle;

import java.math.BigDecimal;
import java.util.EnumSet;

public class AntPlusBikeCadencePcc extends AntPluginPcc {

    public interface ICalculatedCadenceReceiver {
        void onNewCalculatedCadence(long estTimestamp, EnumSet<EventFlag> eventFlags, BigDecimal calculatedCadence);
    }

    private boolean combinedSensor;

    /** The search dialog form: the stand-in picks the first device it finds, a combined sensor. */
    public static PccReleaseHandle<AntPlusBikeCadencePcc> requestAccess(Activity userActivity, Context bindToContext,
            boolean skipPreferredSearch, int searchProximityThreshold,
            IPluginAccessResultReceiver<AntPlusBikeCadencePcc> resultReceiver, IDeviceStateChangeReceiver stateReceiver) {
        // Here userActivity and skipPreferredSearch are ignored and no dialog appears; the real
        // plug-in shows its device search dialog on that activity.
        return requestAccess(bindToContext, 0, searchProximityThreshold, true, resultReceiver, stateReceiver);
    }

    public static PccReleaseHandle<AntPlusBikeCadencePcc> requestAccess(Context context, int antDeviceNumber,
            int searchProximityThreshold, boolean isSpdCadCombinedSensor,
            IPluginAccessResultReceiver<AntPlusBikeCadencePcc> resultReceiver, IDeviceStateChangeReceiver stateReceiver) {
        AntPlusBikeCadencePcc pcc = new AntPlusBikeCadencePcc();
        pcc.combinedSensor = isSpdCadCombinedSensor;
        // searchProximityThreshold is dropped here; the real plug-in limits its search to devices
        // within it.
        return request(pcc, antDeviceNumber, resultReceiver, stateReceiver);
    }

    public boolean isSpeedAndCadenceCombinedSensor() {
        return combinedSensor;
    }

    public void subscribeCalculatedCadenceEvent(ICalculatedCadenceReceiver receiver) {
        subscribe(ICalculatedCadenceReceiver.class, receiver);
    }

    /** Hands a cadence (rpm) to every live cadence sensor's receiver. */
    public static void deliverCadence(BigDecimal calculatedCadence) {
        for (AntPlusBikeCadencePcc pcc : live(AntPlusBikeCadencePcc.class)) {
            ICalculatedCadenceReceiver receiver = pcc.receiver(ICalculatedCadenceReceiver.class);
            if (receiver != null) {
                receiver.onNewCalculatedCadence(nextTimestamp(), noFlags(), calculatedCadence);
            }
        }
    }
}
