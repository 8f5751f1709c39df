// Stand-in for Play services' LocationResult (not served here): the fixes of one update.
package com.google.android.gms.location;

import android.location.Location;

import java.util.List;

public class LocationResult {
    private final List<Location> _locations;

    LocationResult(List<Location> locations) {
        _locations = locations;
    }

    public List<Location> getLocations() {
        return _locations;
    }
}
