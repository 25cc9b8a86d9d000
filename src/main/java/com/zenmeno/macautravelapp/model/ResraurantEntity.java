package com.zenmeno.macautravelapp.model;

/** A restaurant item; type contains "blogger" for blogger restaurants. */
public class ResraurantEntity {

    public static class Result extends TripSight {
        /**
         * Test with contains, not equals; "blogger" may be part of a longer value.
         */
        private String type;

        public String getType() {
            return type;
        }
    }
}
