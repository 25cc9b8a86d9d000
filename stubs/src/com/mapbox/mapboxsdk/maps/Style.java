// Stand-in for the Mapbox Maps SDK v9 Style (the native renderer cannot run on the JVM).
// How the map loads it: MapboxMap.setStyle(builder, callback) calls builder.build() and hands the
// Style to callback.onStyleLoaded(style) later on the main thread; queryRenderedFeatures(zoom, near,
// layerIds) answers MapboxMap.queryRenderedFeatures with the projection's "near the point" test.
package com.mapbox.mapboxsdk.maps;

import android.graphics.Bitmap;

import com.mapbox.geojson.Feature;
import com.mapbox.geojson.Point;
import com.mapbox.mapboxsdk.style.expressions.Expression;
import com.mapbox.mapboxsdk.style.layers.CannotAddLayerException;
import com.mapbox.mapboxsdk.style.layers.Layer;
import com.mapbox.mapboxsdk.style.layers.Property;
import com.mapbox.mapboxsdk.style.layers.PropertyFactory;
import com.mapbox.mapboxsdk.style.layers.SymbolLayer;
import com.mapbox.mapboxsdk.style.layers.TransitionOptions;
import com.mapbox.mapboxsdk.style.sources.CannotAddSourceException;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;
import com.mapbox.mapboxsdk.style.sources.Source;
import com.mapbox.mapboxsdk.style.sources.VectorSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.function.Predicate;

public class Style {

    private final String uri;
    private final List<Source> sources = new ArrayList<>();
    private final List<Layer> layers = new ArrayList<>();
    private final HashMap<String, Bitmap> images = new HashMap<>();
    private TransitionOptions transition;

    private Style(String uri) {
        this.uri = uri;
        // Any other URI, such as a file or web style, gives an empty style here, unlike Mapbox,
        // which downloads and parses the style JSON.
        if (uri != null && uri.startsWith("mapbox://")) {
            // The plainest Mapbox Streets v8 style: its vector source and a place label layer.
            addSource(new VectorSource("composite", "mapbox://mapbox.mapbox-streets-v8"));
            addLayer(new SymbolLayer("place-label", "composite").withProperties(PropertyFactory.textField(
                    new Expression("coalesce", Expression.get("name_en"), Expression.get("name")))));
        }
    }

    public String getUri() {
        return uri;
    }

    /**
     * Always true here, unlike Mapbox, where it becomes false once the style is replaced or the
     * map is destroyed.
     */
    public boolean isFullyLoaded() {
        return true;
    }

    public List<Layer> getLayers() {
        return new ArrayList<>(layers);
    }

    public List<Source> getSources() {
        return new ArrayList<>(sources);
    }

    public Layer getLayer(String id) {
        for (Layer layer : layers) {
            if (layer.getId().equals(id)) {
                return layer;
            }
        }
        return null;
    }

    public Source getSource(String id) {
        for (Source source : sources) {
            if (source.getId().equals(id)) {
                return source;
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    public <T extends Source> T getSourceAs(String id) {
        return (T) getSource(id);
    }

    public void addSource(Source source) {
        if (getSource(source.getId()) != null) {
            throw new CannotAddSourceException("Source " + source.getId() + " already exists");
        }
        sources.add(source);
    }

    public void addLayer(Layer layer) {
        addLayerAt(layer, layers.size());
    }

    public void addLayerAbove(Layer layer, String above) {
        addLayerAt(layer, indexOf(above) + 1);
    }

    public void addLayerBelow(Layer layer, String below) {
        addLayerAt(layer, indexOf(below));
    }

    private int indexOf(String id) {
        Layer sibling = getLayer(id);
        if (sibling == null) {
            throw new CannotAddLayerException("Could not find layer: " + id);
        }
        return layers.indexOf(sibling);
    }

    private void addLayerAt(Layer layer, int index) {
        if (getLayer(layer.getId()) != null) {
            throw new CannotAddLayerException("Layer " + layer.getId() + " already exists");
        }
        layers.add(index, layer);
    }

    public boolean removeLayer(String id) {
        return layers.remove(getLayer(id));
    }

    public boolean removeLayer(Layer layer) {
        return layers.remove(layer);
    }

    public boolean removeSource(String id) {
        Source source = getSource(id);
        return source != null && removeSource(source);
    }

    // A source still used by a layer cannot be removed.
    public boolean removeSource(Source source) {
        for (Layer layer : layers) {
            if (source.getId().equals(layer.getSourceId())) {
                return false;
            }
        }
        return sources.remove(source);
    }

    // An image added under an existing name replaces it.
    public void addImage(String name, Bitmap image) {
        images.put(name, image);
    }

    public void addImages(HashMap<String, Bitmap> images) {
        this.images.putAll(images);
    }

    public Bitmap getImage(String id) {
        return images.get(id);
    }

    /**
     * The transition is only stored here and never applied, unlike Mapbox, which uses it to
     * animate property changes.
     */
    public void setTransition(TransitionOptions transition) {
        this.transition = transition;
    }

    /**
     * The point features drawn by the named visible layers at this zoom (top layer first), taken
     * from their GeoJSON sources and kept when near the queried point and passing the layer filter.
     */
    public List<Feature> queryRenderedFeatures(double zoom, Predicate<Point> near, String... layerIds) {
        List<Feature> result = new ArrayList<>();
        List<String> ids = Arrays.asList(layerIds);
        for (int i = layers.size() - 1; i >= 0; i--) {
            Layer layer = layers.get(i);
            Source source = getSource(layer.getSourceId());
            if ((!ids.isEmpty() && !ids.contains(layer.getId()))
                    || Property.NONE.equals(layer.getVisibility().value)
                    || !(source instanceof GeoJsonSource)) {
                continue;
            }
            Expression filter = layer instanceof SymbolLayer ? ((SymbolLayer) layer).getFilter() : null;
            for (Feature feature : ((GeoJsonSource) source).renderedFeatures(zoom)) {
                if (feature.geometry() instanceof Point && near.test((Point) feature.geometry())
                        && (filter == null || Boolean.TRUE.equals(filter.evaluate(feature)))) {
                    result.add(feature);
                }
            }
        }
        return result;
    }

    public interface OnStyleLoaded {
        void onStyleLoaded(Style style);
    }

    public static class Builder {

        private String uri;

        public Builder fromUri(String uri) {
            this.uri = uri;
            return this;
        }

        public String getUri() {
            return uri;
        }

        // Called by MapboxMap / MapSnapshotter when the style is loaded.
        public Style build() {
            return new Style(uri);
        }
    }
}
