// Stand-in for the Mapbox Maps SDK v9 renderer class Mapbox (native GL cannot run on the JVM).
package com.mapbox.mapboxsdk;

import android.content.Context;

public final class Mapbox {

    private static Mapbox instance;
    /**
     * The context and access token are ignored, unlike Mapbox, which keeps both.
     */
    public static synchronized Mapbox getInstance(Context context, String accessToken) {
        if (instance == null) {
            instance = new Mapbox();
        }
        return instance;
    }
}
