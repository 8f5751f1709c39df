// Stand-in for the map library (com.mapbox.mapboxsdk): only the members this project calls.
package com.mapbox.mapboxsdk.maps;

import java.util.Vector;

/** Result of MapView.findNearbyFeatures: an error message, or the handles of the features found. */
public class FeaturesAtPoint {
    public boolean err;
    public String message;
    public Vector<Long> featuresV;
}
