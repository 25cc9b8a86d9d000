// Stand-in for the Mapbox Maps SDK v9 renderer class OnMapReadyCallback (native GL cannot run on the JVM).
package com.mapbox.mapboxsdk.maps;

public interface OnMapReadyCallback {

    void onMapReady(MapboxMap mapboxMap);
}
