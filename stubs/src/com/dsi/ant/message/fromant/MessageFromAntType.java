// Stand-in for the ANT radio library (com.dsi.ant), which no registry serves: not the real library.
package com.dsi.ant.message.fromant;

public enum MessageFromAntType {
    BROADCAST_DATA, ACKNOWLEDGED_DATA, CHANNEL_EVENT, CHANNEL_RESPONSE
}
