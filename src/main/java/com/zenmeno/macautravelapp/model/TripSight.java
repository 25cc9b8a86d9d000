package com.zenmeno.macautravelapp.model;

import java.util.List;

/** A stop of a trip line. */
public class TripSight {
    private String id;
    private List<Object> coordinate;
    private List<String> gallery;
    private List<Pois> pois;

    public String getId() {
        return id;
    }

    public List<Object> getCoordinate() {
        return coordinate;
    }

    public List<String> getGallery() {
        return gallery;
    }

    public List<Pois> getPois() {
        return pois;
    }
}
