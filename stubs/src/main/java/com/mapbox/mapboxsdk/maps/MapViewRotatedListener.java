// Stand-in for the map library (com.mapbox.mapboxsdk): only the members this project calls.
package com.mapbox.mapboxsdk.maps;

/** Told of the map direction (degrees) whenever it changes. */
public interface MapViewRotatedListener {
    void handleMapViewRotation(double bearing);
}
