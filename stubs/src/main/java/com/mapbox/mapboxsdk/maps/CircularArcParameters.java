// Stand-in for the map library (com.mapbox.mapboxsdk): only the members this project calls.
package com.mapbox.mapboxsdk.maps;

/** Drawing parameters of a light sector, as read by MapView.createBitmapForArcFromPbfData. */
public class CircularArcParameters {
    public float radius;
    public int color;
    public int outlineColor;
    public float startAngle;
    public float endAngle;
    public float outlineThickness;
    public float arcThickness;
    public float sectorRadius;
}
