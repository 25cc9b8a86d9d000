// Stand-in for the Mapbox Maps SDK v9 renderer class VisibleRegion (native GL cannot run on the JVM).
package com.mapbox.mapboxsdk.maps;

import com.mapbox.mapboxsdk.geometry.LatLngBounds;

public class VisibleRegion {

    public final LatLngBounds latLngBounds;

    VisibleRegion(LatLngBounds latLngBounds) {
        this.latLngBounds = latLngBounds;
    }
}
