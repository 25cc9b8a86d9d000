// Stand-in for the Mapbox Maps SDK v9 renderer class CameraUpdate (native GL cannot run on the JVM).
package com.mapbox.mapboxsdk.camera;

import com.mapbox.mapboxsdk.maps.MapboxMap;

public interface CameraUpdate {

    CameraPosition getCameraPosition(MapboxMap mapboxMap);
}
