// Stand-in for the ANT radio library (com.dsi.ant), which no registry serves: not the real library.
// Binding goes to the ANT Radio Service app as the real library does; whatever binder comes back,
// the channels are those of the stand-in radio in AntChannelProvider.
package com.dsi.ant;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.dsi.ant.channel.AntChannelProvider;

public class AntService {

    private static final AntChannelProvider PROVIDER = new AntChannelProvider();

    public AntService(IBinder binder) {
    }

    public static boolean bindService(Context context, ServiceConnection connection) {
        Intent intent = new Intent().setClassName("com.dsi.ant.service.socket", "com.dsi.ant.service.AntRadioService");
        return context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
    }

    public AntChannelProvider getChannelProvider() throws RemoteException {
        return PROVIDER;
    }
}
