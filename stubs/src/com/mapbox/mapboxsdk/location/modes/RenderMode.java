// Stand-in for the Mapbox Maps SDK v9 renderer class RenderMode (native GL cannot run on the JVM).
package com.mapbox.mapboxsdk.location.modes;

public final class RenderMode {

    public static final int COMPASS = 4;
}
