// Stand-in for the map library (com.mapbox.mapboxsdk): only the members this project calls.
package com.mapbox.mapboxsdk.style.layers;

public class RasterLayer extends Layer {
    public RasterLayer(String id, String sourceId) { super(id, sourceId); }
}
