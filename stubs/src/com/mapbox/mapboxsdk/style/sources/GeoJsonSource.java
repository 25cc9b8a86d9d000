// Stand-in for the Mapbox Maps SDK v9 GeoJsonSource: holds its features and clusters its points
// like the renderer does for a zoom level.
package com.mapbox.mapboxsdk.style.sources;

import com.google.gson.JsonObject;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.FeatureCollection;
import com.mapbox.geojson.Point;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * In this stub, clustering runs greedily in list order at the whole zoom below the given one. Each
 * point not yet grouped takes every later ungrouped point within clusterRadius pixels of it. The
 * cluster sits at their mean longitude and latitude, with cluster_id set to that point's list
 * index and point_count set to the number of points, so results can differ from Mapbox's renderer.
 * Non-point features pass through unclustered.
 */
public class GeoJsonSource extends Source {

    private final GeoJsonOptions options;
    private List<Feature> features;

    public GeoJsonSource(String id, FeatureCollection features) {
        this(id, features, new GeoJsonOptions());
    }

    public GeoJsonSource(String id, Feature feature) {
        this(id, feature, new GeoJsonOptions());
    }

    public GeoJsonSource(String id, FeatureCollection features, GeoJsonOptions options) {
        super(id);
        this.options = options;
        setGeoJson(features);
    }

    public GeoJsonSource(String id, Feature feature, GeoJsonOptions options) {
        super(id);
        this.options = options;
        setGeoJson(feature);
    }

    public void setGeoJson(FeatureCollection features) {
        this.features = features.features() == null ? new ArrayList<>() : new ArrayList<>(features.features());
    }

    public void setGeoJson(Feature feature) {
        this.features = new ArrayList<>(Collections.singletonList(feature));
    }

    /**
     * The features drawn at this zoom: none below the source's min zoom; when clustered, up to the
     * cluster max zoom, points within the cluster radius (pixels) of each other become one cluster.
     */
    public List<Feature> renderedFeatures(double zoom) {
        if (zoom < options.minZoom) {
            return new ArrayList<>();
        }
        if (!options.cluster || Math.floor(zoom) > options.clusterMaxZoom) {
            return new ArrayList<>(features);
        }
        double worldSize = 512 * Math.pow(2, Math.floor(zoom));
        List<Feature> result = new ArrayList<>();
        boolean[] grouped = new boolean[features.size()];
        for (int i = 0; i < features.size(); i++) {
            if (grouped[i]) {
                continue;
            }
            if (!(features.get(i).geometry() instanceof Point)) {
                result.add(features.get(i));
                continue;
            }
            Point point = (Point) features.get(i).geometry();
            List<Point> members = new ArrayList<>();
            for (int j = i; j < features.size(); j++) {
                if (!grouped[j] && features.get(j).geometry() instanceof Point) {
                    Point other = (Point) features.get(j).geometry();
                    double dx = (x(other) - x(point)) * worldSize;
                    double dy = (y(other) - y(point)) * worldSize;
                    if (Math.hypot(dx, dy) <= options.clusterRadius) {
                        grouped[j] = true;
                        members.add(other);
                    }
                }
            }
            if (members.size() == 1) {
                result.add(features.get(i));
                continue;
            }
            double lng = 0;
            double lat = 0;
            for (Point member : members) {
                lng += member.longitude() / members.size();
                lat += member.latitude() / members.size();
            }
            JsonObject properties = new JsonObject();
            properties.addProperty("cluster", true);
            properties.addProperty("cluster_id", i);
            properties.addProperty("point_count", members.size());
            result.add(Feature.fromGeometry(Point.fromLngLat(lng, lat), properties));
        }
        return result;
    }

    // Web Mercator position as a fraction of the world's width.
    private static double x(Point point) {
        return (point.longitude() + 180) / 360;
    }

    private static double y(Point point) {
        double sin = Math.sin(Math.toRadians(point.latitude()));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }
}
