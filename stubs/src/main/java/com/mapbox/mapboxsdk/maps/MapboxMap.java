// Stand-in for the map library (com.mapbox.mapboxsdk): only the members this project calls.
package com.mapbox.mapboxsdk.maps;

import android.graphics.Bitmap;
import android.graphics.RectF;

import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.style.layers.Layer;
import com.mapbox.mapboxsdk.style.layers.Property;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;
import com.mapbox.mapboxsdk.style.sources.Source;
import com.mapbox.mapboxsdk.style.sources.VectorSource;
import com.mapbox.services.commons.geojson.Feature;
import com.mapbox.services.commons.geojson.Point;
import com.mapbox.services.commons.models.Position;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The map of a MapView: the images, sources and layers added at run time (a style change
 * empties them) and the camera, which lives in the MapView.
 */
public class MapboxMap {
    private final MapView _mapView;
    private final UiSettings _uiSettings = new UiSettings();
    final Map<String, Bitmap> images = new LinkedHashMap<>();
    final Map<String, Source> sources = new LinkedHashMap<>();
    final Map<String, Layer> layers = new LinkedHashMap<>();

    MapboxMap(MapView mapView) {
        _mapView = mapView;
    }

    public UiSettings getUiSettings() { return _uiSettings; }

    public synchronized void addImageWithDensity(String id, Bitmap image, float density) { images.put(id, image); }

    public synchronized void removeImage(String id) { images.remove(id); }

    /**
     * Adding a source under an id already present replaces the old source silently in this stub,
     * whereas the library refuses a second source with the same id and throws.
     */
    public synchronized void addSource(Source source) { sources.put(source.getId(), source); }

    public synchronized void removeSource(String id) { sources.remove(id); }

    @SuppressWarnings("unchecked")
    public synchronized <T extends Source> T getSourceAs(String id) { return (T) sources.get(id); }

    /**
     * Adding a layer under an id already present replaces the old layer silently in this stub,
     * whereas the library refuses a second layer with the same id and throws.
     */
    public synchronized void addLayer(Layer layer) { layers.put(layer.getId(), layer); }

    public synchronized void removeLayer(String id) { layers.remove(id); }

    public synchronized Layer getLayer(String id) { return layers.get(id); }

    @SuppressWarnings("unchecked")
    public synchronized <T extends Layer> T getLayerAs(String id) { return (T) layers.get(id); }

    /** The layers of the GeoJSON sources: the features found nearby besides the chart's (the weather tiles' are not). */
    synchronized String[] geoJsonLayerIds() {
        List<String> ids = new ArrayList<>();
        for (Layer layer : layers.values()) {
            if (sources.get(layer.getSourceId()) instanceof GeoJsonSource) {
                ids.add(layer.getId());
            }
        }
        return ids.toArray(new String[0]);
    }

    /** The camera that shows the bounds inside the view less padding {left, top, right, bottom}. */
    public CameraPosition getCameraForLatLngBounds(LatLngBounds bounds, int[] padding) {
        double[] nw = MapView.lonLatToWorld(bounds.getLonWest(), bounds.getLatNorth(), 0);
        double[] se = MapView.lonLatToWorld(bounds.getLonEast(), bounds.getLatSouth(), 0);
        double width = Math.max(1, _mapView.getWidth() - padding[0] - padding[2]);
        double height = Math.max(1, _mapView.getHeight() - padding[1] - padding[3]);
        double zoom = Math.log(Math.min(width / Math.max(se[0] - nw[0], 1e-9),
                                        height / Math.max(se[1] - nw[1], 1e-9))) / Math.log(2);
        double[] centre = MapView.worldToLonLat((nw[0] + se[0]) / 2, (nw[1] + se[1]) / 2, 0);
        return new CameraPosition(new LatLng(centre[1], centre[0]), zoom, _mapView.getDirection());
    }

    public void setCameraPosition(CameraPosition position) {
        _mapView.setCamera(position.target, position.zoom, position.bearing);
    }

    /** The point features of a vector source's layer inside the rectangle on screen. */
    private List<Feature> vectorFeatures(VectorSource source, String sourceLayer, RectF rect) {
        double[][] corners = { _mapView.screenToWorld(rect.left, rect.top), _mapView.screenToWorld(rect.right, rect.top),
                               _mapView.screenToWorld(rect.left, rect.bottom), _mapView.screenToWorld(rect.right, rect.bottom) };
        double[] box = { Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE };
        for (double[] c : corners) {
            box[0] = Math.min(box[0], c[0] / MapView.TILE_SIZE);
            box[1] = Math.min(box[1], c[1] / MapView.TILE_SIZE);
            box[2] = Math.max(box[2], c[0] / MapView.TILE_SIZE);
            box[3] = Math.max(box[3], c[1] / MapView.TILE_SIZE);
        }
        List<Feature> inside = new ArrayList<>();
        for (Feature f : source.features(sourceLayer, _mapView.getZoomLevel(), box[0], box[1], box[2], box[3])) {
            Position p = ((Point) f.getGeometry()).getCoordinates();
            double[] s = _mapView.lonLatToScreen(p.getLongitude(), p.getLatitude());
            if (rect.contains((float) s[0], (float) s[1])) {
                inside.add(f);
            }
        }
        return inside;
    }

    /**
     * The features of the GeoJSON sources of the given visible layers whose geometry comes within
     * the rectangle's inscribed circle on screen, and the points of the vector sources' tiles inside
     * the rectangle. Layer filters are not applied; raster sources hold no features.
     */
    public synchronized List<Feature> queryRenderedFeatures(RectF rect, String... layerIds) {
        List<Feature> hits = new ArrayList<>();
        float radius = Math.min(rect.width(), rect.height()) / 2;
        for (String layerId : layerIds) {
            Layer layer = layers.get(layerId);
            if (layer == null || Property.NONE.equals(layer.getVisibility().value)) {
                continue;
            }
            Source source = sources.get(layer.getSourceId());
            if (source instanceof GeoJsonSource && ((GeoJsonSource) source).getGeoJson() != null) {
                for (Feature f : ((GeoJsonSource) source).getGeoJson().getFeatures()) {
                    if (_mapView.screenDistance(f.getGeometry(), rect.centerX(), rect.centerY()) <= radius) {
                        hits.add(f);
                    }
                }
            } else if (source instanceof VectorSource) {
                hits.addAll(vectorFeatures((VectorSource) source, layer.getSourceLayer(), rect));
            }
        }
        return hits;
    }
}
