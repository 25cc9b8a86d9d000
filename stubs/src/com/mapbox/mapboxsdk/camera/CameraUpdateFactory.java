// Stand-in for the Mapbox Maps SDK v9 renderer class CameraUpdateFactory (native GL cannot run on the JVM).
package com.mapbox.mapboxsdk.camera;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.maps.Projection;

public final class CameraUpdateFactory {

    public static CameraUpdate newCameraPosition(CameraPosition cameraPosition) {
        return map -> cameraPosition;
    }

    // The zoom at which the bounds fill the view less the padding, centred on the bounds.
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        return map -> {
            Projection projection = map.getProjection();
            double[] ne = Projection.world(new LatLng(bounds.latitudeNorth, bounds.longitudeEast), 0);
            double[] sw = Projection.world(new LatLng(bounds.latitudeSouth, bounds.longitudeWest), 0);
            double scale = Math.min((projection.getWidth() - 2 * padding) / (ne[0] - sw[0]),
                    (projection.getHeight() - 2 * padding) / (sw[1] - ne[1]));
            return new CameraPosition(bounds.getCenter(), Math.log(scale) / Math.log(2), 0, 0);
        };
    }
}
