/*
 * Shows the anchor alarm on the map as an anchor marker labelled with the alarm distance and a
 * green circle of the alarm radius around it. The constructor registers the overlay as
 * TrackManager's anchor watcher listener. It draws at once if the alarm is on and a non-NaN anchor
 * position is known. Later positions arrive through anchorPositionDetermined, which draws only
 * when no marker exists yet. updateAnchorPosition clears the overlay first so the redraw happens.
 * deallocObject removes both overlays and unregisters the listener.
 */
package milator.mbglintf;

import android.graphics.Color;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapView;

import milator.storage.TrackStorePreferences;
import milator.tracker.AnchorWatcher;
import milator.tracker.TrackManager;
import milator.util.FloatVector;
import milator.util.Pair;

class AnchorAlarmOverlay implements AnchorWatcher.AnchorWatcherListener {
  /**
   * Map handles where 0 means absent. Removing the group also zeroes _anchorMarker, because the
   * marker lives inside the group.
   */
  long _markerGroup = 0, _anchorMarker = 0, _routeLine = 0;
  MapViewLayout _parentView;
  MapView _mapView;
  
  AnchorAlarmOverlay(MapViewLayout parentView) {
    _parentView = parentView;
    _mapView = parentView._mapView;
    
    _markerGroup = 0; 
    _anchorMarker = 0;
    _routeLine = 0;
    
    setupOverlay(true);
  }
  
  private void removeMarkerGroup() {
    if (_markerGroup != 0) {
      _mapView.removeMarkerGroup(_markerGroup);
      _markerGroup = 0;
      _anchorMarker = 0;
    }
  }
  
  private void removePolyline() {
    if (_routeLine != 0) {
      _mapView.removePolyline(_routeLine);
      _routeLine = 0;
    }
  }

  void deallocObject() {
    removeMarkerGroup();
    removePolyline();
    TrackManager.setAnchorWatcherListener(null);
    _parentView = null;
    _mapView = null;
  }
  
  /**
   * Walks the azimuth in 8-degree steps to get 45 points on a sphere of radius 6371000 m, with the
   * angular distance equal to the radius divided by that figure. For example, 50 m gives about
   * 7.85e-6 radians. Points are stored as interleaved lon, lat floats in degrees.
   */
  static FloatVector pointsForCirclePolygon(double lat, double lon, double radiusInMeters) {
    FloatVector vector = new FloatVector();
    int step = 8;
    int tPoints = (int)Math.floor(360/step);
    double angDist = radiusInMeters / 6371000.0;

    double centerLatRad = Math.PI * lat / 180;
    double centerLonRad = Math.PI * lon / 180;
    
    double latRad, lonRad;
    for (int i = 0; i < tPoints; i++) {
        double azimuth = Math.PI * i * step / 180;
        latRad = Math.asin((Math.sin(centerLatRad) * Math.cos(angDist)) +
           (Math.cos(centerLatRad) * Math.sin(angDist) * Math.cos(azimuth)));
        lonRad = centerLonRad + Math.atan2(Math.sin(azimuth) * Math.sin(angDist) * Math.cos(centerLatRad),
                      Math.cos(angDist) - (Math.sin(centerLatRad) * Math.sin(latRad)));
        latRad = 180 * latRad / Math.PI;
        lonRad = 180 * lonRad / Math.PI;
        vector.addElement((float)lonRad);
        vector.addElement((float)latRad);
    }
    // Repeating the first pair closes the ring, so the result holds 46 pairs, or 92 floats.
    if (vector.size() >= 2) {
      // add first point at end also
      float lon1 = vector.elementAt(0);
      float lat1 = vector.elementAt(1);
      vector.addElement(lon1);
      vector.addElement(lat1);
    }
    return vector;
  }
  
  /**
   * Drops any existing circle before drawing the new one, so only one circle polyline exists at a
   * time.
   */
  void cirlceLineAround(double lon, double lat, double metersRadius) {
    removePolyline();
    _routeLine = _mapView.makeAndAddPolyline();
    _mapView.polylineSetWidth(_routeLine, 4);
    _mapView.polylineSetColor(_routeLine, Color.GREEN);
    FloatVector vector = pointsForCirclePolygon(lat, lon, metersRadius);
    _mapView.polylineAddLineSegment(_routeLine, vector.getRawArray(), 
        vector.size(), true, null);
  }
  
  /**
   * Draws only when no anchor marker exists; later calls do nothing until the marker group is
   * removed. The first draw also centres the map on the anchor.
   */
  void setAnchorIconAt(double lon, double lat) {
    if (_markerGroup == 0) {
      _markerGroup = _mapView.makeAndAddMarkerGroup();
    }
    
    if (_anchorMarker == 0) {
      TrackStorePreferences tspf = TrackStorePreferences.getInstance();
      double anchorAlarmRadius = tspf.getAnchorAlarmRadius();
      float anchor_den = GetIconPaths.get_anchormarker_density();
      String anchor_icon = GetIconPaths.get_anchormarker_icon_path();
      String anchorString = "Anchor (" + tspf.getAnchorDistanceWithUnits() + ")";
      _anchorMarker = _mapView.addMarkerAtLonLat(_markerGroup, true, lon, lat, anchor_icon, true,  
        MapView.BOTTOM_CENTER, anchor_den, 0.0f, anchorString, null);
    
      cirlceLineAround(lon, lat, anchorAlarmRadius);
      
      // ensure a min zoom level of 16.5
      double zoom = _mapView.getZoomLevel();
      double minZoom = 16.5;
      // For example, a zoom of 14 becomes 16.5, while a zoom of 18 is kept.
      if (zoom <= minZoom)
        zoom = minZoom;
      _mapView.setZoomLevel(zoom);
      // center the map at the anchor lat lon
      LatLng cp = new LatLng(lat, lon);
      _mapView.setCenterCoordinate(cp);
    }
  }
  
  @Override
  public void anchorPositionDetermined(double aLongitude, double aLatitude) {
    setAnchorIconAt(aLongitude, aLatitude);
  }
  
  /**
   * Removing the group and the polyline first zeroes _anchorMarker, which lets setAnchorIconAt
   * draw at the new position.
   */
  void updateAnchorPosition(double aLongitude, double aLatitude) {
    removeMarkerGroup();
    removePolyline();
    setAnchorIconAt(aLongitude, aLatitude);
  }

  /**
   * The listener is set or cleared by turnOn, but drawing depends only on whether the alarm is on
   * and a valid position exists.
   */
  void setupOverlay(boolean turnOn) {
    if (turnOn) {
      TrackManager.setAnchorWatcherListener(this); 
    } else {
      TrackManager.setAnchorWatcherListener(null);
    }
    
    if (!TrackManager.getAnchorAlarmOn())
      return;
    Pair pair = TrackManager.getAnchorPosition();
    if (pair != null) {
      // The pair holds boxed Doubles, with longitude first and latitude second.
      double aLongitude = ((Double)pair.first).doubleValue();
      double aLatitude = ((Double)pair.second).doubleValue();
      if (!Double.isNaN(aLongitude) &&
        !Double.isNaN(aLatitude)) {
        setAnchorIconAt(aLongitude, aLatitude);
      }
    }
  }
}
