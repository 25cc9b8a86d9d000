package com.zenmeno.macautravelapp.model;

/** A hotel item. */
public class HotelEntity {

    /**
     * Adds nothing to TripSight. It is a separate type for the hotel list.
     */
    public static class Hotel extends TripSight {
    }
}
