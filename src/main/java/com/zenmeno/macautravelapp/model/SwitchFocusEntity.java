/*
 * Carries a category name and its list data as a JSON string into a background step, and the
 * feature collections produced by that step back out, so one object travels both ways.
 */
package com.zenmeno.macautravelapp.model;

import com.mapbox.geojson.FeatureCollection;

import java.util.List;

/** Input and result of MapBoxView.SwitchFocusTask. */
public class SwitchFocusEntity {
    private String category;
    private String data;
    /**
     * Stays null until the setter stores the result collections.
     */
    private List<FeatureCollection> featureCollections;

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public List<FeatureCollection> getFeatureCollections() {
        return featureCollections;
    }

    public void setFeatureCollections(List<FeatureCollection> featureCollections) {
        this.featureCollections = featureCollections;
    }
}
