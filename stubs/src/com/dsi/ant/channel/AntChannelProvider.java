// Stand-in for the ANT radio library (com.dsi.ant), which no registry serves: not the real library.
package com.dsi.ant.channel;

import android.content.Context;
import android.os.RemoteException;

/** The stand-in radio: a few channels, handed out until all are in use. */
public class AntChannelProvider {

    static final int CHANNEL_COUNT = 8;
    static int channelsInUse;

    public int getNumChannelsAvailable() throws RemoteException {
        synchronized (AntChannelProvider.class) {
            return CHANNEL_COUNT - channelsInUse;
        }
    }

    public boolean isLegacyInterfaceInUse() throws RemoteException {
        return false;
    }

    public AntChannel acquireChannel(Context context, PredefinedNetwork network)
            throws ChannelNotAvailableException, RemoteException {
        synchronized (AntChannelProvider.class) {
            if (channelsInUse >= CHANNEL_COUNT) {
                throw new ChannelNotAvailableException("All ANT channels are in use");
            }
            channelsInUse++;
        }
        return new AntChannel();
    }
}
