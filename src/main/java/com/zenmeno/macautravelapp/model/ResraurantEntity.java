package com.zenmeno.macautravelapp.model;

import java.util.List;

/** A restaurant item; type contains "blogger" for blogger restaurants. */
public class ResraurantEntity {

    public static class Result {
        private String id;
        private List<Object> coordinate;
        private List<String> gallery;
        private List<Pois> pois;
        private String type;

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

        public String getType() {
            return type;
        }
    }
}
