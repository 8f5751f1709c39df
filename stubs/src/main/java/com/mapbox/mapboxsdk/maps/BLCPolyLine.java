// Stand-in for the map library (com.mapbox.mapboxsdk): only the members this project calls.
package com.mapbox.mapboxsdk.maps;

import android.graphics.Color;

import com.mapbox.mapboxsdk.style.layers.LineLayer;
import com.mapbox.mapboxsdk.style.layers.PropertyFactory;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;
import com.mapbox.services.commons.geojson.Feature;
import com.mapbox.services.commons.geojson.FeatureCollection;
import com.mapbox.services.commons.geojson.LineString;
import com.mapbox.services.commons.models.Position;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.Vector;

/**
 * A polyline of the OverlayManager: line segments kept here and put on the map as a GeoJSON
 * source of LineStrings (labels in property "t") with a LineLayer, rebuilt on each update.
 */
class BLCPolyLine {
    private final MapView _mapView;
    private final int _id;
    private final OverlayManager _owner;
    private final List<Feature> _segments = new ArrayList<>();
    private int _color = Color.RED;
    private float _width = 2f;
    private float _opacity = 1f;
    private boolean _visible = true;
    private String _sourceId;
    private String _layerId;

    BLCPolyLine(MapView mapView, int id, OverlayManager owner) {
        _mapView = mapView;
        _id = id;
        _owner = owner;
    }

    int getID() { return _id; }

    void addLineSegment(float[] lons, float[] lats, int nPts, boolean update, Vector labels) {
        List<Position> points = new ArrayList<>();
        for (int i = 0; i < nPts; i++) {
            points.add(Position.fromCoordinates(lons[i], lats[i]));
        }
        addSegment(points, update, labels);
    }

    /** lonLat holds nFloats values: lon, lat, lon, lat, ... */
    void addLineSegment(float[] lonLat, int nFloats, boolean update, Vector labels) {
        List<Position> points = new ArrayList<>();
        for (int i = 0; i + 1 < nFloats; i += 2) {
            points.add(Position.fromCoordinates(lonLat[i], lonLat[i + 1]));
        }
        addSegment(points, update, labels);
    }

    private void addSegment(List<Position> points, boolean update, Vector labels) {
        Feature segment = Feature.fromGeometry(LineString.fromCoordinates(points));
        if (labels != null && !labels.isEmpty()) {
            StringBuilder text = new StringBuilder();
            for (Object label : labels) {
                text.append(text.length() > 0 ? "; " : "").append(label);
            }
            segment.addStringProperty("t", text.toString());
        }
        _segments.add(segment);
        if (update) {
            updateRenderingBucket();
        }
    }

    void clear(boolean update) {
        _segments.clear();
        if (update) {
            updateRenderingBucket();
        }
    }

    void setLineColor(int color) {
        _color = color;
        updateStyle();
    }

    void setLineWidth(float width) {
        _width = width;
        updateStyle();
    }

    void setLineOpacity(float opacity) {
        _opacity = opacity;
        updateStyle();
    }

    void setVisibility(boolean visible) {
        _visible = visible;
        updateStyle();
    }

    boolean getVisibility() { return _visible; }

    /** Puts the segments on the map, unless the map is between styles (the resume rebuilds them). */
    void updateRenderingBucket() {
        if (_owner.getPausedForStyleReset()) {
            return;
        }
        MapboxMap map = _mapView.getMapboxMap();
        FeatureCollection lines = FeatureCollection.fromFeatures(new ArrayList<>(_segments));
        GeoJsonSource source = _sourceId != null ? (GeoJsonSource) map.getSourceAs(_sourceId) : null;
        if (source != null) {
            source.setGeoJson(lines);
            return;
        }
        _sourceId = UUID.randomUUID().toString();
        _layerId = UUID.randomUUID().toString();
        map.addSource(new GeoJsonSource(_sourceId, lines));
        map.addLayer(new LineLayer(_layerId, _sourceId));
        updateStyle();
    }

    private void updateStyle() {
        LineLayer layer = _layerId != null ? (LineLayer) _mapView.getMapboxMap().getLayerAs(_layerId) : null;
        if (layer != null) {
            layer.setProperties(PropertyFactory.lineColor(_color), PropertyFactory.lineWidth(_width),
                                PropertyFactory.lineJoin("round"),
                                PropertyFactory.visibility(_visible ? "visible" : "none"));
        }
    }

    void removeFromMap() {
        if (_sourceId != null) {
            MapboxMap map = _mapView.getMapboxMap();
            map.removeLayer(_layerId);
            map.removeSource(_sourceId);
            _sourceId = null;
            _layerId = null;
        }
    }
}
