// Stand-in for the ANT radio library (com.dsi.ant), which no registry serves: not the real library.
package com.dsi.ant.channel;

public class ChannelNotAvailableException extends Exception {

    public ChannelNotAvailableException(String message) {
        super(message);
    }
}
