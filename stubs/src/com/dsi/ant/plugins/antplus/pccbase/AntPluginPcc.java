// Stand-in for the ANT+ plug-in library (com.dsi.ant), which no registry serves: not the real library.
// There is no radio behind it: an access request is answered on the main looper with a device of the
// requested number (or number 1 when the request searches), and a run or a test hands readings to the
// subscribed receivers through the static deliver... methods of each device class.
package com.dsi.ant.plugins.antplus.pccbase;

import android.os.Handler;
import android.os.Looper;

import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class AntPluginPcc {

    public interface IPluginAccessResultReceiver<T extends AntPluginPcc> {
        void onResultReceived(T result, RequestAccessResult resultCode, DeviceState initialDeviceState);
    }

    public interface IDeviceStateChangeReceiver {
        void onDeviceStateChange(DeviceState newDeviceState);
    }

    /** Devices whose access is granted and not yet released. */
    private static final List<AntPluginPcc> LIVE = new ArrayList<AntPluginPcc>();
    private static boolean pluginsInstalled = true;
    private static long lastTimestamp;

    private int antDeviceNumber;
    private IDeviceStateChangeReceiver stateReceiver;
    private final Map<Class<?>, Object> receivers = new HashMap<Class<?>, Object>();

    /** false makes every later request answer DEPENDENCY_NOT_INSTALLED. */
    public static void setPluginsInstalled(boolean installed) {
        pluginsInstalled = installed;
    }

    public static String getMissingDependencyName() {
        return "ANT+ Plugins Service";
    }

    public static String getMissingDependencyPackageName() {
        return "com.dsi.ant.plugins.antplus";
    }

    protected static <T extends AntPluginPcc> PccReleaseHandle<T> request(final T pcc, int antDeviceNumber,
            final IPluginAccessResultReceiver<T> resultReceiver, IDeviceStateChangeReceiver stateReceiver) {
        final PccReleaseHandle<T> handle = new PccReleaseHandle<T>();
        AntPluginPcc base = pcc;
        base.antDeviceNumber = antDeviceNumber > 0 ? antDeviceNumber : 1;
        base.stateReceiver = stateReceiver;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (handle.closed) {
                    return;
                }
                if (!pluginsInstalled) {
                    resultReceiver.onResultReceived(null, RequestAccessResult.DEPENDENCY_NOT_INSTALLED, DeviceState.DEAD);
                    return;
                }
                handle.pcc = pcc;
                synchronized (LIVE) {
                    LIVE.add(pcc);
                }
                resultReceiver.onResultReceived(pcc, RequestAccessResult.SUCCESS, DeviceState.TRACKING);
            }
        });
        return handle;
    }

    /** The live devices of one kind, for delivering readings. */
    protected static <T extends AntPluginPcc> List<T> live(Class<T> type) {
        List<T> found = new ArrayList<T>();
        synchronized (LIVE) {
            for (AntPluginPcc pcc : LIVE) {
                if (type.isInstance(pcc)) {
                    found.add(type.cast(pcc));
                }
            }
        }
        return found;
    }

    /** Reports a new state (e.g. DEAD when the device goes out of range) to every live device. */
    public static void deliverDeviceState(DeviceState state) {
        for (AntPluginPcc pcc : live(AntPluginPcc.class)) {
            if (pcc.stateReceiver != null) {
                pcc.stateReceiver.onDeviceStateChange(state);
            }
        }
    }

    /** Timestamps rise strictly, like the plug-in's estimated timestamps. */
    protected static synchronized long nextTimestamp() {
        lastTimestamp = Math.max(System.currentTimeMillis(), lastTimestamp + 1);
        return lastTimestamp;
    }

    protected static EnumSet<EventFlag> noFlags() {
        return EnumSet.noneOf(EventFlag.class);
    }

    protected void subscribe(Class<?> type, Object receiver) {
        receivers.put(type, receiver);
    }

    protected <R> R receiver(Class<R> type) {
        return type.cast(receivers.get(type));
    }

    public void releaseAccess() {
        synchronized (LIVE) {
            LIVE.remove(this);
        }
        receivers.clear();
    }

    public String getDeviceName() {
        return getClass().getSimpleName().replace("AntPlus", "").replace("Pcc", "") + " " + antDeviceNumber;
    }

    public int getAntDeviceNumber() {
        return antDeviceNumber;
    }
}
