// Stand-in for the map library (com.mapbox.mapboxsdk): only the members this project calls.
package com.mapbox.mapboxsdk.geometry;

/** A WGS84 position in degrees. */
public class LatLng {
    private final double _latitude;
    private final double _longitude;

    public LatLng(double latitude, double longitude) {
        _latitude = latitude;
        _longitude = longitude;
    }

    public double getLatitude() { return _latitude; }

    public double getLongitude() { return _longitude; }
}
