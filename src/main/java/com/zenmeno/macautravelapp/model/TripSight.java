package com.zenmeno.macautravelapp.model;

import java.util.List;

/** A place on the map: a stop of a trip line, and the base of the other categories' items. */
public class TripSight {
    private String id;
    /**
     * Untyped because categories differ: one pair of strings or numbers, or a list of pairs.
     */
    private List<Object> coordinate;
    private List<String> gallery;
    /**
     * The same Pois type as ParseDataEntity's top-level facility list.
     */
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
