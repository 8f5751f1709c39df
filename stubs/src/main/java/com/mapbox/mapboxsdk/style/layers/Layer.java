// Stand-in for the map library (com.mapbox.mapboxsdk): only the members this project calls.
package com.mapbox.mapboxsdk.style.layers;

import java.util.HashMap;
import java.util.Map;

/** A style layer: its id, the source it reads and the properties set on it. */
public abstract class Layer {
    private final String _id;
    private final String _sourceId;
    private final Map<String, PropertyValue<?>> _properties = new HashMap<>();
    private String _sourceLayer;

    Layer(String id, String sourceId) {
        _id = id;
        _sourceId = sourceId;
    }

    public String getId() { return _id; }

    public String getSourceId() { return _sourceId; }

    /** The layer of a vector source's tiles that this layer draws (symbol and line layers set it). */
    public void setSourceLayer(String sourceLayer) { _sourceLayer = sourceLayer; }

    public String getSourceLayer() { return _sourceLayer; }

    public void setProperties(PropertyValue<?>... properties) {
        for (PropertyValue<?> p : properties) {
            _properties.put(p.name, p);
        }
    }

    /** visibility "visible" unless set to "none". */
    @SuppressWarnings("unchecked")
    public PropertyValue<String> getVisibility() {
        PropertyValue<?> v = _properties.get("visibility");
        return v != null ? (PropertyValue<String>) v : new PropertyValue<>("visibility", Property.VISIBLE);
    }
}
