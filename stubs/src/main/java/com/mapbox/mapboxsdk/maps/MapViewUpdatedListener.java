// Stand-in for the map library (com.mapbox.mapboxsdk): only the members this project calls.
package com.mapbox.mapboxsdk.maps;

/** Told of every camera change, and of a style change: 0 when paused for it, 1 when resumed after it. */
public interface MapViewUpdatedListener {
    void mapViewUpdated();

    void mapViewStyleCallback(int changeType);
}
