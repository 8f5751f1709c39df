// Stand-in for the map library (com.mapbox.mapboxsdk): only the members this project calls.
package com.mapbox.mapboxsdk.style.sources;

import com.mapbox.services.commons.geojson.FeatureCollection;

/** A source holding GeoJSON features in memory. */
public class GeoJsonSource extends Source {
    private FeatureCollection _features;

    public GeoJsonSource(String id, FeatureCollection features) {
        super(id);
        _features = features;
    }

    /**
     * This stub only keeps the features, whereas the Mapbox source hands them to the map to draw.
     */
    public void setGeoJson(FeatureCollection features) { _features = features; }

    public FeatureCollection getGeoJson() { return _features; }
}
