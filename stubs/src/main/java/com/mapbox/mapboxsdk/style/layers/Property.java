// Stand-in for the map library (com.mapbox.mapboxsdk): only the members this project calls.
package com.mapbox.mapboxsdk.style.layers;

/** Values of the visibility property. */
public final class Property {
    public static final String VISIBLE = "visible";
    public static final String NONE = "none";

    private Property() { }
}
