// Stand-in for the map library (com.mapbox.mapboxsdk): only the members this project calls.
package com.mapbox.mapboxsdk.style.layers;

public class LineLayer extends Layer {
    private Filter.Statement _filter;

    public LineLayer(String id, String sourceId) { super(id, sourceId); }

    /**
     * The filter is only stored and never applied in this stub, whereas the library draws and
     * queries only the features that pass it.
     */
    public void setFilter(Filter.Statement filter) { _filter = filter; }
}
