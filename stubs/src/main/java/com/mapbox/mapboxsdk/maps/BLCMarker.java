// Stand-in for the map library (com.mapbox.mapboxsdk): only the members this project calls.
package com.mapbox.mapboxsdk.maps;

/** A marker of a marker group, as handed to the project. */
public interface BLCMarker {
    void setUserData(Object data);

    Object getUserData();

    double getLongitude();

    double getLatitude();

    String getTextToShow();
}
