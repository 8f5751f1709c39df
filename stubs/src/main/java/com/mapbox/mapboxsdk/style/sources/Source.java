// Stand-in for the map library (com.mapbox.mapboxsdk): only the members this project calls.
package com.mapbox.mapboxsdk.style.sources;

/** A style source, known by its id. */
public abstract class Source {
    private final String _id;

    Source(String id) { _id = id; }

    public String getId() { return _id; }
}
