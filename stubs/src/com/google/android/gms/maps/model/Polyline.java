// Stand-in for Google Play services' Polyline (not served by any registry): a line drawn on a
// GoogleMap stand-in, with the points and colour it was given.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {
    private final List<LatLng> points;
    private final int color;

    public Polyline(PolylineOptions options) {
        // Later changes to the options do not move a line already drawn.
        points = new ArrayList<LatLng>(options.getPoints());
        color = options.getColor();
    }

    public List<LatLng> getPoints() {
        return points;
    }

    public int getColor() {
        return color;
    }
}
