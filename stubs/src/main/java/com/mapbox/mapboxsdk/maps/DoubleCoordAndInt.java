// Stand-in for the map library (com.mapbox.mapboxsdk): only the members this project calls.
package com.mapbox.mapboxsdk.maps;

/** A Web Mercator pixel position (x, y) in the 512-px-tile world at integer zoom z. */
public class DoubleCoordAndInt {
    public double x;
    public double y;
    public int z;

    DoubleCoordAndInt(double x, double y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }
}
