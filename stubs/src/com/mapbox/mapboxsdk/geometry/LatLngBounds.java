// Stand-in for the Mapbox Maps SDK v9 renderer class LatLngBounds (native GL cannot run on the JVM).
package com.mapbox.mapboxsdk.geometry;

public class LatLngBounds {

    public final double latitudeNorth;
    public final double latitudeSouth;
    public final double longitudeEast;
    public final double longitudeWest;

    LatLngBounds(double north, double east, double south, double west) {
        latitudeNorth = north;
        longitudeEast = east;
        latitudeSouth = south;
        longitudeWest = west;
    }

    public LatLng getCenter() {
        return new LatLng((latitudeNorth + latitudeSouth) / 2, (longitudeEast + longitudeWest) / 2);
    }

    public static final class Builder {

        private double north = -90, south = 90, east = -180, west = 180;

        public Builder include(LatLng latLng) {
            north = Math.max(north, latLng.latitude);
            south = Math.min(south, latLng.latitude);
            east = Math.max(east, latLng.longitude);
            west = Math.min(west, latLng.longitude);
            return this;
        }

        /**
         * Builds from any number of points, unlike Mapbox, which throws below two; no points give
         * north -90 and south 90.
         */
        public LatLngBounds build() {
            return new LatLngBounds(north, east, south, west);
        }
    }
}
