// Stand-in for the Mapbox Maps SDK v9 Source (a style's data source, found by id).
package com.mapbox.mapboxsdk.style.sources;

public abstract class Source {

    private final String id;

    protected Source(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
