// Stand-in for the ANT radio library (com.dsi.ant), which no registry serves: not the real library.
// A run or a test plays the far device: deliverBroadcast(...) hands its data to every open
// channel, and getBroadcastData() shows what the app last gave the channel to send.
package com.dsi.ant.channel;

import android.os.RemoteException;

import com.dsi.ant.message.ChannelId;
import com.dsi.ant.message.ChannelType;
import com.dsi.ant.message.fromant.MessageFromAntType;
import com.dsi.ant.message.ipc.AntMessageParcel;

import java.util.ArrayList;
import java.util.List;

public class AntChannel {

    private static final List<AntChannel> OPEN = new ArrayList<AntChannel>();

    private IAntChannelEventHandler eventHandler;
    private ChannelType channelType;
    private ChannelId channelId;
    private byte[] broadcastData;
    private boolean released;

    AntChannel() {
    }

    public void setChannelEventHandler(IAntChannelEventHandler handler) throws RemoteException {
        eventHandler = handler;
    }

    public void assign(ChannelType type) throws RemoteException {
        channelType = type;
    }

    public void setChannelId(ChannelId id) throws RemoteException {
        channelId = id;
    }

    public void setPeriod(int period) throws RemoteException {
    }

    public void setRfFrequency(int frequency) throws RemoteException {
    }

    public void open() throws RemoteException {
        if (released || channelType == null || channelId == null) {
            throw new RemoteException("Channel not assigned");
        }
        synchronized (OPEN) {
            OPEN.add(this);
        }
    }

    public void close() throws RemoteException {
        synchronized (OPEN) {
            OPEN.remove(this);
        }
    }

    public void release() {
        if (!released) {
            released = true;
            synchronized (OPEN) {
                OPEN.remove(this);
            }
            synchronized (AntChannelProvider.class) {
                AntChannelProvider.channelsInUse--;
            }
        }
    }

    public void setBroadcastData(byte[] data) throws RemoteException {
        broadcastData = data.clone();
    }

    public byte[] getBroadcastData() {
        return broadcastData;
    }

    /** The far device's broadcast (8 bytes), handed to every open channel. */
    public static void deliverBroadcast(byte[] payload) {
        List<AntChannel> open;
        synchronized (OPEN) {
            open = new ArrayList<AntChannel>(OPEN);
        }
        for (AntChannel channel : open) {
            if (channel.eventHandler != null) {
                channel.eventHandler.onReceiveMessage(MessageFromAntType.BROADCAST_DATA, new AntMessageParcel(payload));
            }
        }
    }
}
