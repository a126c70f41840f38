// Stand-in for the ANT+ plug-in library (com.dsi.ant), which no registry serves: not the real library.
package com.dsi.ant.plugins.antplus.pccbase;

/**
 * Returned by every access request. Closing it drops a result still pending and releases the
 * device access once granted.
 */
public class PccReleaseHandle<T extends AntPluginPcc> {

    boolean closed;
    T pcc;

    public void close() {
        closed = true;
        if (pcc != null) {
            pcc.releaseAccess();
        }
    }
}
