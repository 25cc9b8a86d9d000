package com.zenmeno.macautravelapp.model;

import java.util.List;

/** A what's-on (event) item. */
public class WhatsEntity {

    public static class Result {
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
}
