package com.zenmeno.macautravelapp.model;

import java.util.List;

/** A GeoJSON point geometry: coordinates are [lng, lat]. */
public class GeometryEntity {
    /**
     * Index 0 is longitude and index 1 latitude, the reverse of LatLng's constructor.
     */
    private List<Double> coordinates;

    public List<Double> getCoordinates() {
        return coordinates;
    }
}
