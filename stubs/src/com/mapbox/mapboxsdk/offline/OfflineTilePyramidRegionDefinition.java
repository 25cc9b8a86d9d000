// Stand-in for the Mapbox Maps SDK v9 renderer class OfflineTilePyramidRegionDefinition (native GL cannot run on the JVM).
package com.mapbox.mapboxsdk.offline;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.maps.Projection;

public class OfflineTilePyramidRegionDefinition {

    private final String styleURL;
    private final LatLngBounds bounds;
    private final double minZoom;
    private final double maxZoom;

    /**
     * pixelRatio is dropped here, unlike Mapbox, which keeps it for getPixelRatio.
     */
    public OfflineTilePyramidRegionDefinition(String styleURL, LatLngBounds bounds, double minZoom,
                                              double maxZoom, float pixelRatio) {
        this.styleURL = styleURL;
        this.bounds = bounds;
        this.minZoom = minZoom;
        this.maxZoom = maxZoom;
    }

    // Why the region cannot be downloaded, or null when it can.
    String invalidReason() {
        if (styleURL == null || !styleURL.matches("(mapbox|https?)://.+")) {
            return "Invalid style URL: " + styleURL;
        }
        if (bounds == null || bounds.latitudeNorth < bounds.latitudeSouth || bounds.longitudeEast < bounds.longitudeWest
                || minZoom < 0 || maxZoom < minZoom) {
            return "Invalid region bounds or zoom range";
        }
        return null;
    }

    // The 512-pixel tiles covering the bounds at each whole zoom from minZoom to maxZoom.
    long tileCount() {
        long count = 0;
        for (int zoom = (int) Math.floor(minZoom); zoom <= Math.ceil(maxZoom); zoom++) {
            long last = (1L << zoom) - 1;
            double[] northWest = Projection.world(new LatLng(bounds.latitudeNorth, bounds.longitudeWest), zoom);
            double[] southEast = Projection.world(new LatLng(bounds.latitudeSouth, bounds.longitudeEast), zoom);
            long columns = Math.min(last, (long) (southEast[0] / 512)) - Math.max(0, (long) (northWest[0] / 512)) + 1;
            long rows = Math.min(last, (long) (southEast[1] / 512)) - Math.max(0, (long) (northWest[1] / 512)) + 1;
            count += columns * rows;
        }
        return count;
    }
}
