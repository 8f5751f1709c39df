// Stand-in for the map library (com.mapbox.mapboxsdk): only the members this project calls.
package com.mapbox.mapboxsdk;

import android.content.Context;

/** Holds the application context and access token; one instance per process. */
public final class Mapbox {
    private static Mapbox s_instance;

    private final Context _context;
    private final String _accessToken;

    private Mapbox(Context context, String accessToken) {
        _context = context;
        _accessToken = accessToken;
    }

    public static synchronized Mapbox getInstance(Context context, String accessToken) {
        if (s_instance == null) {
            s_instance = new Mapbox(context.getApplicationContext(), accessToken);
        }
        return s_instance;
    }
}
