/*
 * Bundles the GeoJSON feature collections to search with the longitude and latitude of a reference
 * point, so both travel to a background task as one object.
 */
package com.zenmeno.macautravelapp.model;

import com.mapbox.geojson.FeatureCollection;

import java.util.List;

/** Input of SignUpMapBoxView.GetNearbyFeatureTask. */
public class NearbyDataEntity {
    private List<FeatureCollection> featureCollections;
    /**
     * Longitude and latitude stay 0.0 if never set, so an unset point reads as the origin rather
     * than failing.
     */
    private double longitude;
    private double latitude;

    public List<FeatureCollection> getFeatureCollections() {
        return featureCollections;
    }

    public void setFeatureCollections(List<FeatureCollection> featureCollections) {
        this.featureCollections = featureCollections;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }
}
