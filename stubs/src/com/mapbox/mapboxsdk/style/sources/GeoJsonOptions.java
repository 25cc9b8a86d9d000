// Stand-in for the Mapbox Maps SDK v9 GeoJsonOptions (zoom range and clustering of a GeoJSON source).
package com.mapbox.mapboxsdk.style.sources;

public class GeoJsonOptions {

    int minZoom = 0;
    boolean cluster;
    int clusterMaxZoom = 14;
    int clusterRadius = 50;

    public GeoJsonOptions withMinZoom(int minZoom) {
        this.minZoom = minZoom;
        return this;
    }

    public GeoJsonOptions withCluster(boolean cluster) {
        this.cluster = cluster;
        return this;
    }

    public GeoJsonOptions withClusterMaxZoom(int clusterMaxZoom) {
        this.clusterMaxZoom = clusterMaxZoom;
        return this;
    }

    public GeoJsonOptions withClusterRadius(int clusterRadius) {
        this.clusterRadius = clusterRadius;
        return this;
    }
}
