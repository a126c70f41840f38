// Stand-in for the ANT+ plug-in library (com.dsi.ant), which no registry serves: not the real library.
package com.dsi.ant.plugins.antplus.pcc;

import android.app.Activity;
import android.content.Context;

import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;
import com.dsi.ant.plugins.antplus.pccbase.PccReleaseHandle;

import java.math.BigDecimal;
import java.util.EnumSet;

public class AntPlusBikePowerPcc extends AntPluginPcc {

    public enum DataSource { POWER_ONLY_DATA, WHEEL_TORQUE_DATA, CRANK_TORQUE_DATA, INVALID_CTF_CAL_REQ, COAST_OR_STOP_DETECTED, UNRECOGNIZED }

    public interface ICalculatedPowerReceiver {
        void onNewCalculatedPower(long estTimestamp, EnumSet<EventFlag> eventFlags, DataSource dataSource,
                BigDecimal calculatedPower);
    }

    /** The search dialog form: the stand-in picks the first device it finds. */
    public static PccReleaseHandle<AntPlusBikePowerPcc> requestAccess(Activity userActivity, Context bindToContext,
            boolean skipPreferredSearch, int searchProximityThreshold,
            IPluginAccessResultReceiver<AntPlusBikePowerPcc> resultReceiver, IDeviceStateChangeReceiver stateReceiver) {
        // Here userActivity, skipPreferredSearch and searchProximityThreshold go unused and no
        // dialog appears; the real plug-in shows its search dialog.
        return request(new AntPlusBikePowerPcc(), 0, resultReceiver, stateReceiver);
    }

    public static PccReleaseHandle<AntPlusBikePowerPcc> requestAccess(Context bindToContext, int antDeviceNumber,
            int searchProximityThreshold, IPluginAccessResultReceiver<AntPlusBikePowerPcc> resultReceiver,
            IDeviceStateChangeReceiver stateReceiver) {
        // searchProximityThreshold goes unused here; the real plug-in narrows its search by it.
        return request(new AntPlusBikePowerPcc(), antDeviceNumber, resultReceiver, stateReceiver);
    }

    public void subscribeCalculatedPowerEvent(ICalculatedPowerReceiver receiver) {
        subscribe(ICalculatedPowerReceiver.class, receiver);
    }

    /** Hands a power (W) to every live power meter's receiver. */
    public static void deliverPower(BigDecimal calculatedPower) {
        for (AntPlusBikePowerPcc pcc : live(AntPlusBikePowerPcc.class)) {
            ICalculatedPowerReceiver receiver = pcc.receiver(ICalculatedPowerReceiver.class);
            if (receiver != null) {
                receiver.onNewCalculatedPower(nextTimestamp(), noFlags(), DataSource.POWER_ONLY_DATA, calculatedPower);
            }
        }
    }
}
