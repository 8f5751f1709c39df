/*
 * Keeps the last position, bearing, follow flag and wind direction, and rebuilds one marker group
 * from them on every change. setCurrentLocation and updateWindDirection both end in drawMarkers.
 * clearMyLocation removes the group and forgets the position but keeps the wind direction.
 */
package milator.mbglintf;

import com.mapbox.mapboxsdk.maps.MapView;

import milator.grid.GridPosition;
import milator.grid.WGS84Position;

/**
 * Draws the user's location on the map: the location icon turned to the GPS bearing, a heading cue
 * ahead of it while following, and the wind arrow once the instruments report a wind direction.
 * All three live in one marker group that turns with the map, so their angles stay true bearings.
 */
class MyLocationOverlayManager {
    private MapViewLayout _parentView;
    private MapView _mapView;
    /**
     * 0 means no group exists yet; drawMarkers creates one on first use.
     */
    private long _markerGroup = 0;
    /**
     * NaN until a location is set and again after clearMyLocation. updateWindDirection checks this
     * so it never draws without a position.
     */
    private double _longitude = Double.NaN;
    private double _latitude = Double.NaN;
    private float _gpsBearing = 0f;
    private boolean _following = false;
    /**
     * NaN means no wind arrow is drawn.
     */
    private double _windDirection = Double.NaN;

    MyLocationOverlayManager(MapViewLayout parentView) {
        _parentView = parentView;
        _mapView = parentView._mapView;
    }

    /**
     * With animate set the map is recentred on the new position.
     */
    void setCurrentLocation(GridPosition pos, boolean animate, boolean followLocationTemporarily,
                            float gpsBearing) {
        WGS84Position wpos = pos.getAsWGS84Position();
        _longitude = wpos.getLongitude();
        _latitude = wpos.getLatitude();
        _gpsBearing = gpsBearing;
        _following = followLocationTemporarily;
        // Markers are redrawn on every update; animate only adds the recentring.
        drawMarkers();
        if (animate)
            _parentView.moveMapToLonLat(_longitude, _latitude);
    }

    void updateWindDirection(double windDirection) {
        _windDirection = windDirection;
        // With no position, the direction is only stored, and the next setCurrentLocation draws
        // it.
        if (!Double.isNaN(_longitude))
            drawMarkers();
    }

    void clearMyLocation() {
        if (_markerGroup != 0) {
            _mapView.removeMarkerGroup(_markerGroup);
            _markerGroup = 0;
        }
        // The wind direction is kept, so the arrow comes back with the next location.
        _longitude = _latitude = Double.NaN;
    }

    private void drawMarkers() {
        if (_markerGroup == 0) {
            _markerGroup = _mapView.makeAndAddMarkerGroup();
            // Rotation is set only when the group is created; later redraws reuse the group and
            // keep the setting.
            _mapView.markerGroupSetRotateWithMap(_markerGroup, true);
        } else {
            // The markers are cleared instead of making a new group, so the group id and its
            // rotate setting stay the same.
            _mapView.markerGroupClear(_markerGroup, false);
        }
        // The heading cue is drawn only while following and only for a bearing above 0; following
        // with bearing 0 shows no cue.
        if (_following && _gpsBearing > 0) {
            _mapView.addMarkerAtLonLat(_markerGroup, false, _longitude, _latitude,
                    GetIconPaths.get_predictedpath_icon_path(), false, MapView.CENTER,
                    GetIconPaths.get_predictedpath_density(), _gpsBearing, null, null);
        }
        if (!Double.isNaN(_windDirection)) {
            _mapView.addMarkerAtLonLat(_markerGroup, false, _longitude, _latitude,
                    GetIconPaths.get_wind_direction_icon_path(), false, MapView.CENTER,
                    GetIconPaths.get_wind_direction_density(), (float) _windDirection, null, null);
        }
        // The location icon is always added, after the optional cue and wind arrow, and it uses
        // the GPS bearing as its angle.
        _mapView.addMarkerAtLonLat(_markerGroup, false, _longitude, _latitude,
                GetIconPaths.get_mylocation_icon_path(), true, MapView.CENTER,
                GetIconPaths.get_mylocation_density(), _gpsBearing, null, null);
    }
}
