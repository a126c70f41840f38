// Stand-in for the ANT radio library (com.dsi.ant), which no registry serves: not the real library.
package com.dsi.ant;

import android.content.Context;

public final class AntSupportChecker {

    private AntSupportChecker() {
    }

    /** The stand-in radio (AntService) is built in, so the device has ANT. */
    public static boolean hasAntFeature(Context context) {
        return true;
    }

    /** No ANT USB add-on is plugged. */
    public static boolean hasAntAddOn(Context context) {
        return false;
    }
}
