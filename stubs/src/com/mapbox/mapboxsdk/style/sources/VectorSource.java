// Stand-in for the Mapbox Maps SDK v9 VectorSource (vector tiles named by a url; none are fetched).
package com.mapbox.mapboxsdk.style.sources;

public class VectorSource extends Source {

    private final String url;

    public VectorSource(String id, String url) {
        super(id);
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
