// Stand-in for the Mapbox Maps SDK v9 Property constants the app uses.
package com.mapbox.mapboxsdk.style.layers;

public final class Property {

    public static final String VISIBLE = "visible";

    public static final String NONE = "none";
}
