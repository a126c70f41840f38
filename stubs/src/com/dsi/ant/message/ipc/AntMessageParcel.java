// Stand-in for the ANT radio library (com.dsi.ant), which no registry serves: not the real library.
package com.dsi.ant.message.ipc;

public class AntMessageParcel {

    private final byte[] content;

    public AntMessageParcel(byte[] content) {
        this.content = content.clone();
    }

    public byte[] getMessageContent() {
        return content;
    }
}
