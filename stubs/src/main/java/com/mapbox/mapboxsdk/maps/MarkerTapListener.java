// Stand-in for the map library (com.mapbox.mapboxsdk): only the members this project calls.
package com.mapbox.mapboxsdk.maps;

/** Told of a tap on a clickable marker: its group, its packed (group << 32 | marker) handle and its index. */
public interface MarkerTapListener {
    void onMarkerClick(long markerGroupId, long markerId, int markerIndex);
}
