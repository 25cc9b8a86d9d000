package com.zenmeno.macautravelapp.model;

import java.util.List;

/** A sightseeing, entertainment or shopping item; coordinate is [lng, lat] strings or a list of such pairs. */
public class SightSeeingEntity {

    public static class SightSeeingItemEntity {
        private String id;
        private List<Object> coordinate;
        private List<String> gallery;
        private List<Pois> pois;
        private String categoryStr;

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

        public String getCategoryStr() {
            return categoryStr;
        }
    }
}
