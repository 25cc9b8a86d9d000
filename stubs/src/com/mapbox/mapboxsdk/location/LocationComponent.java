// Stand-in for the Mapbox Maps SDK v9 renderer class LocationComponent (native GL cannot run on the JVM).
package com.mapbox.mapboxsdk.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

// Nothing is drawn; the device's fix comes from Android's LocationManager once activated.
public final class LocationComponent {

    private Context context;

    public void activateLocationComponent(LocationComponentActivationOptions options) {
        context = options.context;
    }

    public void setLocationComponentEnabled(boolean enabled) {
    }

    /**
     * Camera and render modes are ignored, so the camera never follows the fix.
     */
    public void setCameraMode(int cameraMode) {
    }

    public void setRenderMode(int renderMode) {
    }

    // The newest last known fix of the device's providers (GPS, network, fused...), or null.
    @SuppressWarnings("MissingPermission")
    public Location getLastKnownLocation() {
        if (context == null) {
            return null;
        }
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location newest = null;
        for (String provider : manager.getAllProviders()) {
            Location location = manager.getLastKnownLocation(provider);
            if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                newest = location;
            }
        }
        return newest;
    }
}
