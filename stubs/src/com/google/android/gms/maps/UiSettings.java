// Stand-in for Google Play services' UiSettings (not served by any registry): keeps the flags.
package com.google.android.gms.maps;

public final class UiSettings {
    /**
     * Only stored here; the real class applies them to the map's controls.
     */
    private boolean zoomControls = true, rotate = true, scroll = true, zoom = true, tilt = true;

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControls = enabled;
    }

    public void setRotateGesturesEnabled(boolean enabled) {
        rotate = enabled;
    }

    public void setScrollGesturesEnabled(boolean enabled) {
        scroll = enabled;
    }

    public void setZoomGesturesEnabled(boolean enabled) {
        zoom = enabled;
    }

    public void setAllGesturesEnabled(boolean enabled) {
        rotate = scroll = zoom = tilt = enabled;
    }

    public boolean isScrollGesturesEnabled() {
        return scroll;
    }
}
