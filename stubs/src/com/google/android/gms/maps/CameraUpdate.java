// Stand-in for Google Play services' CameraUpdate (not served by any registry): turns the
// current camera into the next one.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public abstract class CameraUpdate {
    abstract CameraPosition apply(CameraPosition current);
}
