// Stand-in for Google Play services' SupportMapFragment (not served by any registry): a
// support-library fragment whose view is a plain empty frame and whose map is a GoogleMap
// stand-in, available once the view exists.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SupportMapFragment extends Fragment {
    private GoogleMap map;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout mapView = new FrameLayout(inflater.getContext());
        // The map and what is drawn on it outlive a re-created view.
        if (map == null) {
            map = new GoogleMap(mapView);
        } else {
            map.view = mapView;
        }
        return mapView;
    }

    public final GoogleMap getMap() {
        return map;
    }
}
