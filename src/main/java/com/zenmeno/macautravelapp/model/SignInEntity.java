package com.zenmeno.macautravelapp.model;

/** A sign-in point; coordinate is "lng,lat". */
public class SignInEntity {
    /**
     * Longitude comes first, unlike LatLng's constructor; split on the comma.
     */
    private String coordinate;
    private String name;

    public String getCoordinate() {
        return coordinate;
    }

    public String getName() {
        return name;
    }
}
