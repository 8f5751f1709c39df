// Stand-in for the map library (com.mapbox.mapboxsdk): only the members this project calls.
package com.mapbox.mapboxsdk.maps;

/** Gesture settings of the map. */
public class UiSettings {
    boolean rotateGesturesEnabled = true;

    public void setRotateGesturesEnabled(boolean enabled) { rotateGesturesEnabled = enabled; }

    /** Taps and rendered-feature queries use the same view pixels here, so the ratio between them is 1. */
    public float getPixelRatio() { return 1f; }
}
