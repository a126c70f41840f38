// Stand-in for the ANT radio library (com.dsi.ant), which no registry serves: not the real library.
package com.dsi.ant.message.fromant;

import com.dsi.ant.message.ipc.AntMessageParcel;

public class BroadcastDataMessage {

    private final byte[] payload;

    public BroadcastDataMessage(AntMessageParcel parcel) {
        payload = parcel.getMessageContent().clone();
    }

    public byte[] getPayload() {
        return payload;
    }
}
