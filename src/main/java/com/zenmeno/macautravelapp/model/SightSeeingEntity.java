package com.zenmeno.macautravelapp.model;

/** A sightseeing, entertainment or shopping item; coordinate is [lng, lat] strings or a list of such pairs. */
public class SightSeeingEntity {

    /**
     * coordinate may be one pair or a list of pairs, so check the first element's type.
     */
    public static class SightSeeingItemEntity extends TripSight {
        private String categoryStr;

        public String getCategoryStr() {
            return categoryStr;
        }
    }
}
