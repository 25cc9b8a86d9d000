// Stand-in for the Mapbox Maps SDK v9 renderer class LatLng (native GL cannot run on the JVM).
package com.mapbox.mapboxsdk.geometry;

public class LatLng {

    public double latitude;
    public double longitude;

    public LatLng() {
    }

    /**
     * There are no range checks here or in the setters; Mapbox throws for a latitude outside
     * -90..90.
     */
    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    @Override
    public String toString() {
        return "LatLng [latitude=" + latitude + ", longitude=" + longitude + "]";
    }
}
