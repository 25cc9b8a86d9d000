// Stand-in for the Mapbox Maps SDK v9 renderer class LocationComponentActivationOptions (native GL cannot run on the JVM).
package com.mapbox.mapboxsdk.location;

import android.content.Context;

import com.mapbox.mapboxsdk.maps.Style;

public class LocationComponentActivationOptions {

    final Context context;

    private LocationComponentActivationOptions(Context context) {
        this.context = context;
    }

    public static Builder builder(Context context, Style style) {
        // The style is ignored and only the context is kept.
        return new Builder(context);
    }

    public static class Builder {

        private final Context context;

        Builder(Context context) {
            this.context = context;
        }

        public LocationComponentActivationOptions build() {
            return new LocationComponentActivationOptions(context);
        }
    }
}
