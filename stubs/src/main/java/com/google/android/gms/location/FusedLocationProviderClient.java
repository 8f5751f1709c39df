// Stand-in for Play services' FusedLocationProviderClient (not served here): updates and the last
// fix come from the platform LocationManager's GPS provider, at the requested interval.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.tasks.Task;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderClient {
    private final LocationManager _manager;
    private final Map<LocationCallback, LocationListener> _listeners = new HashMap<>();

    FusedLocationProviderClient(Context context) {
        _manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /** A null looper delivers the updates on the main thread. */
    public synchronized void requestLocationUpdates(LocationRequest request, final LocationCallback callback, Looper looper) {
        removeLocationUpdates(callback);
        LocationListener listener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                callback.onLocationResult(new LocationResult(Collections.singletonList(location)));
            }
        };
        _listeners.put(callback, listener);
        // Only the GPS provider is asked here, so no fixes come indoors or with GPS off, where
        // Play services' fused provider can also use network positions.
        _manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, request.interval, 0f, listener,
                looper != null ? looper : Looper.getMainLooper());
    }

    public synchronized void removeLocationUpdates(LocationCallback callback) {
        LocationListener listener = _listeners.remove(callback);
        if (listener != null) {
            _manager.removeUpdates(listener);
        }
    }

    /** The result is null when the GPS provider has no fix yet. */
    public Task<Location> getLastLocation() {
        return new Task<Location>(_manager.getLastKnownLocation(LocationManager.GPS_PROVIDER));
    }
}
