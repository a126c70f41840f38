// Stand-in for the ANT+ plug-in library (com.dsi.ant), which no registry serves: not the real library.
package com.dsi.ant.plugins.antplus.pcc.defines;

public enum RequestAccessResult {
    SUCCESS, USER_CANCELLED, CHANNEL_NOT_AVAILABLE, OTHER_FAILURE, DEPENDENCY_NOT_INSTALLED, SEARCH_TIMEOUT, UNRECOGNIZED
}
