// Stand-in for the ANT radio library (com.dsi.ant), which no registry serves: not the real library.
package com.dsi.ant.channel;

public enum PredefinedNetwork {
    PUBLIC, ANT_PLUS, ANT_FS
}
