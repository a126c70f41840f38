// Stand-in for Google Play services' Projection (not served by any registry): Web Mercator with
// 256-pixel tiles around the camera target at the view centre; bearing and tilt are ignored.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class Projection {
    private final CameraPosition camera;
    private final int width;
    private final int height;

    Projection(CameraPosition camera, int width, int height) {
        this.camera = camera;
        this.width = width;
        this.height = height;
    }

    public LatLng fromScreenLocation(Point point) {
        double scale = Math.pow(2, camera.zoom);
        double x = worldX(camera.target.longitude) + (point.x - width / 2.0) / scale;
        double y = worldY(camera.target.latitude) + (point.y - height / 2.0) / scale;
        double n = Math.PI - 2 * Math.PI * y / 256.0;
        return new LatLng(Math.toDegrees(Math.atan(Math.sinh(n))), x / 256.0 * 360.0 - 180.0);
    }

    /** x of a longitude on the 256-pixel world at zoom 0. */
    static double worldX(double longitude) {
        return (longitude + 180.0) / 360.0 * 256.0;
    }

    /** y of a latitude on the 256-pixel world at zoom 0, growing southwards. */
    static double worldY(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * 256.0;
    }
}
