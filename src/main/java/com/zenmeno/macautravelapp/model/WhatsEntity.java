package com.zenmeno.macautravelapp.model;

/** A what's-on (event) item. */
public class WhatsEntity {

    /**
     * No fields beyond TripSight; a separate type for the what's-on list.
     */
    public static class Result extends TripSight {
    }
}
