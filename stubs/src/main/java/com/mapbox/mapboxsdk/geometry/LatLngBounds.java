// Stand-in for the map library (com.mapbox.mapboxsdk): only the members this project calls.
package com.mapbox.mapboxsdk.geometry;

/** The smallest latitude/longitude box holding every point given to its Builder. */
public final class LatLngBounds {
    private final double _latNorth, _lonEast, _latSouth, _lonWest;

    private LatLngBounds(double latNorth, double lonEast, double latSouth, double lonWest) {
        _latNorth = latNorth;
        _lonEast = lonEast;
        _latSouth = latSouth;
        _lonWest = lonWest;
    }

    public double getLatNorth() { return _latNorth; }
    public double getLatSouth() { return _latSouth; }
    public double getLonEast() { return _lonEast; }
    public double getLonWest() { return _lonWest; }

    public static final class Builder {
        private double _n = -90, _e = -180, _s = 90, _w = 180;

        public Builder() { }

        public Builder include(LatLng p) {
            _n = Math.max(_n, p.getLatitude());
            _s = Math.min(_s, p.getLatitude());
            _e = Math.max(_e, p.getLongitude());
            _w = Math.min(_w, p.getLongitude());
            return this;
        }

        /**
         * With fewer than two points this stub still builds a box (none gives north -90, south
         * 90), while the map library throws InvalidLatLngBoundsException.
         */
        public LatLngBounds build() { return new LatLngBounds(_n, _e, _s, _w); }
    }
}
