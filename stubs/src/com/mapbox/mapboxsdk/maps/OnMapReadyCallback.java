// Stand-in for the Mapbox Maps SDK v9 renderer class OnMapReadyCallback (the native renderer cannot run on the JVM).
package com.mapbox.mapboxsdk.maps;

public interface OnMapReadyCallback {

    void onMapReady(MapboxMap mapboxMap);
}
