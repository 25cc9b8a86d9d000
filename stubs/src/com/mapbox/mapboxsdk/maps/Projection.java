// Stand-in for the Mapbox Maps SDK v9 renderer class Projection (native GL cannot run on the JVM).
package com.mapbox.mapboxsdk.maps;

import android.graphics.PointF;
import android.view.View;

import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;

// Web Mercator with 512-pixel tiles, centred on the camera target (bearing and tilt are not drawn).
public class Projection {

    private final MapboxMap map;
    private final View view;

    Projection(MapboxMap map, View view) {
        this.map = map;
        this.view = view;
    }

    // World pixel coordinates {x, y} of a LatLng at a zoom.
    public static double[] world(LatLng latLng, double zoom) {
        double size = 512 * Math.pow(2, zoom);
        double sin = Math.sin(Math.toRadians(latLng.getLatitude()));
        return new double[]{(latLng.getLongitude() + 180) / 360 * size,
                (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * size};
    }

    public PointF toScreenLocation(LatLng latLng) {
        CameraPosition camera = map.getCameraPosition();
        double[] point = world(latLng, camera.zoom);
        double[] center = world(camera.target, camera.zoom);
        return new PointF((float) (point[0] - center[0] + getWidth() / 2),
                (float) (point[1] - center[1] + getHeight() / 2));
    }

    public LatLng fromScreenLocation(PointF point) {
        CameraPosition camera = map.getCameraPosition();
        double size = 512 * Math.pow(2, camera.zoom);
        double[] center = world(camera.target, camera.zoom);
        double x = center[0] + point.x - getWidth() / 2;
        double y = center[1] + point.y - getHeight() / 2;
        double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / size))));
        return new LatLng(lat, x / size * 360 - 180);
    }

    public VisibleRegion getVisibleRegion() {
        LatLng northWest = fromScreenLocation(new PointF(0, 0));
        LatLng southEast = fromScreenLocation(new PointF(getWidth(), getHeight()));
        return new VisibleRegion(new LatLngBounds.Builder().include(northWest).include(southEast).build());
    }

    public float getWidth() {
        return view.getWidth();
    }

    public float getHeight() {
        return view.getHeight();
    }
}
