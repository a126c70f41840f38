// Stand-in for the ANT radio library (com.dsi.ant), which no registry serves: not the real library.
package com.dsi.ant.message;

public class ChannelId {

    public ChannelId(int deviceNumber, int deviceType, int transmissionType) {
    }
}
