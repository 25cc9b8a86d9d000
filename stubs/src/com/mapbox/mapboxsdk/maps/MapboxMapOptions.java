// Stand-in for the Mapbox Maps SDK v9 renderer class MapboxMapOptions (native GL cannot run on the JVM).
package com.mapbox.mapboxsdk.maps;

import android.content.Context;
import android.util.AttributeSet;

import com.mapbox.mapboxsdk.camera.CameraPosition;

public class MapboxMapOptions {

    private CameraPosition cameraPosition;

    public static MapboxMapOptions createFromAttributes(Context context, AttributeSet attrs) {
        // XML attributes are ignored, unlike Mapbox, which reads them into the options.
        return new MapboxMapOptions();
    }

    public MapboxMapOptions camera(CameraPosition cameraPosition) {
        this.cameraPosition = cameraPosition;
        return this;
    }

    public CameraPosition getCamera() {
        return cameraPosition;
    }
}
