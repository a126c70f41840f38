// Stand-in for the ANT radio library (com.dsi.ant), which no registry serves: not the real library.
package com.dsi.ant.channel;

import com.dsi.ant.message.fromant.MessageFromAntType;
import com.dsi.ant.message.ipc.AntMessageParcel;

public interface IAntChannelEventHandler {

    void onReceiveMessage(MessageFromAntType messageType, AntMessageParcel antParcel);

    void onChannelDeath();
}
