// Stand-in for the ANT+ plug-in library (com.dsi.ant), which no registry serves: not the real library.
package com.dsi.ant.plugins.antplus.pcc;

import android.content.Context;

import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;
import com.dsi.ant.plugins.antplus.pccbase.PccReleaseHandle;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.EnumSet;

public class AntPlusBikeSpeedDistancePcc extends AntPluginPcc {

    /** Turns wheel revolutions into speed with the wheel circumference in metres. */
    public abstract static class CalculatedSpeedReceiver {
        private final BigDecimal wheelCircumference;

        public CalculatedSpeedReceiver(BigDecimal wheelCircumference) {
            this.wheelCircumference = wheelCircumference;
        }

        public abstract void onNewCalculatedSpeed(long estTimestamp, EnumSet<EventFlag> eventFlags,
                BigDecimal calculatedSpeed);
    }

    public static PccReleaseHandle<AntPlusBikeSpeedDistancePcc> requestAccess(Context context, int antDeviceNumber,
            int searchProximityThreshold, boolean isSpdCadCombinedSensor,
            IPluginAccessResultReceiver<AntPlusBikeSpeedDistancePcc> resultReceiver,
            IDeviceStateChangeReceiver stateReceiver) {
        return request(new AntPlusBikeSpeedDistancePcc(), antDeviceNumber, resultReceiver, stateReceiver);
    }

    public void subscribeCalculatedSpeedEvent(CalculatedSpeedReceiver receiver) {
        subscribe(CalculatedSpeedReceiver.class, receiver);
    }

    /**
     * Hands a wheel speed to every live speed sensor: revolutions per second times the receiver's
     * circumference give m/s.
     */
    public static void deliverWheelRevolutionsPerSecond(BigDecimal revolutionsPerSecond) {
        for (AntPlusBikeSpeedDistancePcc pcc : live(AntPlusBikeSpeedDistancePcc.class)) {
            CalculatedSpeedReceiver receiver = pcc.receiver(CalculatedSpeedReceiver.class);
            if (receiver != null) {
                receiver.onNewCalculatedSpeed(nextTimestamp(), noFlags(),
                        revolutionsPerSecond.multiply(receiver.wheelCircumference).setScale(3, RoundingMode.HALF_UP));
            }
        }
    }
}
