package com.zenmeno.macautravelapp.model;

import java.util.List;

/** A trip line: route points [lng, lat] and its stops. */
public class TripEntity {

    public static class Group {
        private String group;
        /**
         * Each inner list is one [lng, lat] point; swap the order when building a LatLng.
         */
        private List<List<Double>> route;
        private List<TripSight> sights;

        public String getGroup() {
            return group;
        }

        public List<List<Double>> getRoute() {
            return route;
        }

        public List<TripSight> getSights() {
            return sights;
        }
    }
}
