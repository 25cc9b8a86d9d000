// Stand-in for the Mapbox Maps SDK v9 renderer class CameraMode (native GL cannot run on the JVM).
package com.mapbox.mapboxsdk.location.modes;

public final class CameraMode {

    public static final int NONE = 8;
}
