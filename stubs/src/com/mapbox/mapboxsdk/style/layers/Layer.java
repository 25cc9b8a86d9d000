// Stand-in for the Mapbox Maps SDK v9 Layer: holds its id, source and properties by name.
package com.mapbox.mapboxsdk.style.layers;

import java.util.HashMap;
import java.util.Map;

/**
 * In this stub, properties are only kept in a Java map by name, and nothing reaches a renderer.
 */
public abstract class Layer {

    private final String id;
    private final String sourceId;
    private final Map<String, PropertyValue<?>> properties = new HashMap<>();

    protected Layer(String id, String sourceId) {
        this.id = id;
        this.sourceId = sourceId;
    }

    public String getId() {
        return id;
    }

    public String getSourceId() {
        return sourceId;
    }

    public void setProperties(PropertyValue<?>... values) {
        for (PropertyValue<?> value : values) {
            properties.put(value.name, value);
        }
    }

    @SuppressWarnings("unchecked")
    protected <T> PropertyValue<T> getProperty(String name, T defaultValue) {
        PropertyValue<T> value = (PropertyValue<T>) properties.get(name);
        return value != null ? value : new PropertyValue<>(name, defaultValue);
    }

    public PropertyValue<String> getVisibility() {
        return getProperty("visibility", Property.VISIBLE);
    }
}
