// Stand-in for the map library (com.mapbox.mapboxsdk): only the members this project calls.
package com.mapbox.mapboxsdk.maps;

public interface MapViewLongTouchListener {
    boolean handleLongTouch(float x, float y);
}
