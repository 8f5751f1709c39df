/*
 * Draws an editable route on the map as three overlays: a polyline for the route, a marker group
 * for on-route points and a marker group for along-route waypoints. The long fields hold map
 * handles, where 0 means not yet created. The layer methods create the groups on first need, and
 * deallocObject removes whatever exists and drops all references. The rename, delete, move and add
 * methods mirror edits already applied to the EditableRoute, addressing markers by the same index
 * as the route's points. Taps on either group return through TapOnRoutePointListener.
 */
package milator.mbglintf;

import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MarkerTapListener;

import milator.pois.Poi;
import milator.pois.PoiCollection;
import milator.tracker.EditableRoute;
import milator.util.IntVector;

/**
 * AddEditableRouteToMap overlays the given route onto the given map.
 * 
 * 
 */
public class AddEditableRouteToMap implements MarkerTapListener {
  /**
   * Modes for addNewOnRoutePointUILayer: add a marker for the newest point only, rebuild from the
   * route's x/y arrays, or rebuild from the route's Poi collection with the target icon.
   */
  static int ADD_PIN_FOR_LAST_LON_LAT = 0;
  public static int ADD_PIN_FOR_ALL_LON_LATS = 1;
  public static int ADD_PIN_FOR_ON_ROUTE_POIS = 2;
  /**
   * Index of the on-route marker drawn with the target icon, or -1 when none.
   * updateTargetPointIconIfNecessary compares it with the route's user data to find when the
   * target moved.
   */
  int _targetPoiIndex = -1;
  boolean _showLegLabels = false;

  MapViewLayout _parentView;
  TapOnRoutePointListener _listener;
  MapView _mapView;

  EditableRoute _editableRoute;

  /**
   * Handles returned by the map for the two marker groups, the leg labels and the route polyline.
   * A value of 0 means the overlay does not exist, and every create and remove step checks this.
   */
  long _onRoutePois = 0;
  long _alongRoutePois = 0;
  long _legLabels = 0;
  long _routeLine = 0;

  boolean _showOnRouteLabels = false;
  boolean _showAlongRouteLabels = false;

  public AddEditableRouteToMap(MapViewLayout parentView, EditableRoute route, TapOnRoutePointListener listener, boolean showLegLabels, boolean showOnRouteLabels, boolean showAlongRouteLabels) {
    _parentView = parentView;
    _mapView = parentView._mapView;
    _editableRoute = route;
    _listener = listener;
    _targetPoiIndex = route.getUserIntData(); // at the outset, the target waypoint is the one from the user data    
    _showLegLabels = showLegLabels;
    _showOnRouteLabels = showOnRouteLabels;
    _showAlongRouteLabels = showAlongRouteLabels;

    // Starting every handle at 0 makes the first layer call create its group and lets
    // deallocObject skip overlays that were never made.
    _onRoutePois = 0;
    _alongRoutePois = 0;
    _legLabels = 0;
    _routeLine = 0;
  }

  /**
   * Removes each overlay only when its handle is non-zero and then resets the handle to 0, so a
   * repeated call makes no map calls. The references are nulled afterwards, so no other method may
   * run after this.
   */
  public void deallocObject() {
    if (_onRoutePois != 0) {
      _mapView.removeMarkerGroup(_onRoutePois);
      _onRoutePois = 0;
    }
    if (_alongRoutePois != 0) {
      _mapView.removeMarkerGroup(_alongRoutePois);
      _alongRoutePois = 0;
    }
    if (_legLabels != 0) {
      _mapView.removeMarkerGroup(_legLabels);
      _legLabels = 0;
    }
    if (_routeLine != 0) {
      _mapView.removePolyline(_routeLine);
      _routeLine = 0;
    }
    
    _parentView = null;
    _mapView = null;
    _editableRoute = null;
    _listener = null;
  }
  
  /**
   * Draws the line first, then the on-route markers in the chosen mode, then a full rebuild of the
   * along-route waypoints.
   */
  public void setUpMGLOverlays(int pinType) {
    redrawRouteline();
    addNewOnRoutePointUILayer(pinType);
    addAlongRouteWayPointUILayer(true);
  }

  public void redrawRouteline() {
    // Passes the current polyline handle (0 on the first call) and stores the returned handle, so
    // every later redraw works through the same field.
    _routeLine = MGLOverlayUtil.EditableRouteToPolyline(_mapView, _editableRoute, _routeLine, true /*startAtUserPosition*/, _showLegLabels);
  }
  
  /**
   * Does nothing when the route has no points. The group is created once, and the tap callback is
   * registered only when a listener exists, so without one, taps on these markers are not
   * reported.
   */
  void addNewOnRoutePointUILayer(int pinType) {
    IntVector xVector = _editableRoute.getMercxArray();
    IntVector yVector = _editableRoute.getMercyArray();
    int size = xVector.getSize();
    if (size > 0) {
      if (_onRoutePois == 0) {
        _onRoutePois = _mapView.makeAndAddMarkerGroup();
        if (_listener != null)
          _mapView.markerGroupSetTapCallback(_onRoutePois, this);
      }
      int []xArray = xVector.getRawArray();
      int []yArray = yVector.getRawArray();
      int zoom = _editableRoute.getZoom();
      float den = GetIconPaths.get_onroutepoint_density();
      String icon = GetIconPaths.get_onroutepoint_icon_path();
      // The single-marker add passes true in the slot where the loops pass false. The loops
      // instead call markerGroupUpdateRenderingBucket once after all their adds.
      if (pinType == ADD_PIN_FOR_LAST_LON_LAT) {
        // size-1 is the newest point; the size > 0 check above keeps it at 0 or more.
        int x = xArray[size-1];
        int y = yArray[size-1];
        String poiName = "";
        if (_showOnRouteLabels) {
          Poi poi = _editableRoute.getRoutePoint(size-1);
          if (poi != null) {
            poiName = poi.getName();
          }
        }
        long marker  = _mapView.addMarker(_onRoutePois, true, x, y, zoom, 
            icon, true, MapView.BOTTOM_CENTER, den, 0.0f, poiName, null);
      } else if (pinType == ADD_PIN_FOR_ALL_LON_LATS) {
        // Clearing before the rebuild keeps marker i matched to route point i, which the
        // index-based rename, move and delete methods rely on.
        _mapView.markerGroupClear(_onRoutePois, false);
        for (int i = 0; i < size; i++) {
          int x = xArray[i];
          int y = yArray[i];
          String poiName = "";
          if (_showOnRouteLabels) {
            Poi poi = _editableRoute.getRoutePoint(i);
            if (poi != null) {
              poiName = poi.getName();
            }
          }
          long marker  = _mapView.addMarker(_onRoutePois, true, x, y, zoom, 
              icon, false, MapView.BOTTOM_CENTER, den, 0.0f, poiName, null);
        }
        _mapView.markerGroupUpdateRenderingBucket(_onRoutePois);
      } else if (pinType == ADD_PIN_FOR_ON_ROUTE_POIS) {
        float route_point_den = GetIconPaths.get_targetroutepoint_density();
        String route_point_icon = GetIconPaths.get_targetroutepoint_icon_path();
        _mapView.markerGroupClear(_onRoutePois, false);
        PoiCollection routePoints = _editableRoute.getRoutePoints();
        // The loop count comes from the Poi collection, while the size > 0 guard above used the x
        // array.
        int tPoints = routePoints.getSize();
        for (int i = 0; i < tPoints; i++) {
          Poi poi = routePoints.elementAt(i);
          int x = poi.getX();
          int y = poi.getY();
          String name = "";
          if (_showOnRouteLabels) {
            if (poi != null) {
              name = poi.getName();
            }
          }
          // For example, with three points and _targetPoiIndex 1, markers 0 and 2 get the on-route
          // icon and density, and marker 1 gets the target icon and density.
          long marker  = _mapView.addMarker(_onRoutePois, true, x, y, zoom, 
              (_targetPoiIndex==i)?route_point_icon:icon, false, 
              // use a different icon for the target 
              MapView.BOTTOM_CENTER, (_targetPoiIndex==i)?route_point_den:den, 0, name, null);
        }
        _mapView.markerGroupUpdateRenderingBucket(_onRoutePois);
      }
    }
  }

  /**
   * Returns when the waypoint collection is null or empty. With redrawAll false, it appends a
   * marker for the last waypoint only, which suits a waypoint just added at the end. With
   * redrawAll true, it clears the group and rebuilds every marker so the indices match the
   * collection.
   */
  void addAlongRouteWayPointUILayer(boolean redrawAll) {
    PoiCollection alongRoutePOIs = _editableRoute.getAlongRouteWayPoints();
    if (alongRoutePOIs == null)
      return;
    int nPOIs = alongRoutePOIs.getSize();
    if (nPOIs > 0) {
      if (_alongRoutePois == 0) {
        _alongRoutePois = _mapView.makeAndAddMarkerGroup();
        if (_listener != null)
          _mapView.markerGroupSetTapCallback(_alongRoutePois, this);
      }
      int zoom = _editableRoute.getZoom();
      float waypoint_den = GetIconPaths.get_alongroutepoint_density();
      String waypoint_icon = GetIconPaths.get_alongroutepoint_icon_path();
      if (!redrawAll) {
        // only add a marker for the last waypoint
        Poi poi = alongRoutePOIs.elementAt(nPOIs-1);
        int x = poi.getX();
        int y = poi.getY();
        String poiName = "";
        if (_showAlongRouteLabels) {
          if (poi != null) {
            poiName = poi.getName();
          }
        }
        long marker  = _mapView.addMarker(_alongRoutePois, true, x, y, zoom, 
            waypoint_icon, true, MapView.BOTTOM_CENTER, waypoint_den, 0, poiName, null);
      } else {
        _mapView.markerGroupClear(_alongRoutePois, false);
        for (int i = 0; i < nPOIs; i++) {
          Poi poi = alongRoutePOIs.elementAt(i);
          int x = poi.getX();
          int y = poi.getY();
          String poiName = "";
          if (_showAlongRouteLabels) {
            if (poi != null) {
              poiName = poi.getName();
            }
          }
          long marker  = _mapView.addMarker(_alongRoutePois, true, x, y, zoom, 
              waypoint_icon, false, MapView.BOTTOM_CENTER, waypoint_den, 0, poiName, null);
        }
        _mapView.markerGroupUpdateRenderingBucket(_alongRoutePois);
      }
    }
  }

  void addAllLabelsFromScratch() {
  }

  /**
   * Runs only when on-route labels are shown, since the markers otherwise carry no text. A lookup
   * result of 0 means there is no marker at that index, and the rename is skipped.
   */
  void renameRoutePointUILayer(int poiIndex) {
    if (_showOnRouteLabels) {
      long marker = _mapView.markerAtIndex(_onRoutePois, poiIndex);
      if (marker != 0) {
        Poi poi = _editableRoute.getRoutePoint(poiIndex);
        if (poi != null) {
          _mapView.changeMarkerTextToShow(_onRoutePois, marker, poi.getName(), true);
        }
      }
    }
  }

  /**
   * The route line is redrawn from the already-edited route before the marker at the same index is
   * removed.
   */
  void deleteRoutePointUILayer(int poiIndex) {
    // redraw the route line and remove the marker
    redrawRouteline();
    long marker = _mapView.markerAtIndex(_onRoutePois, poiIndex);
    if (marker != 0) {
      _mapView.removeMarker(_onRoutePois, marker, true);
    }
  }

  /**
   * Redraws the line even when the index is out of range. For example, with 4 points, index 4 or
   * -1 returns before any marker moves. Otherwise, the marker moves to the point's new Mercator
   * position at the route's zoom.
   */
  void moveRoutePointUILayer(int poiIndex) {
    redrawRouteline();
    IntVector xVector = _editableRoute.getMercxArray();
    int poiCount = xVector.getSize();
    if ((poiIndex < 0) || (poiIndex >= poiCount) ) {
      return;
    }
    IntVector yVector = _editableRoute.getMercyArray();
    int []xArray = xVector.getRawArray();
    int []yArray = yVector.getRawArray();
    int poiX = xArray[poiIndex];
    int poiY = yArray[poiIndex];
    long marker = _mapView.markerAtIndex(_onRoutePois, poiIndex);
    if (marker != 0) {
      int zoom = _editableRoute.getZoom();
      _mapView.moveMarker(_onRoutePois, marker, poiX, poiY, zoom, true);
    }
  }

  /**
   * An insertion in the middle shifts the later indices, so all on-route markers are rebuilt
   * instead of one being added.
   */
  void addRoutePointMidwayUILayer() {
    redrawRouteline();
    addNewOnRoutePointUILayer(ADD_PIN_FOR_ALL_LON_LATS);
  }

  void renameAlongRouteWayPointUILayer(int poiIndex) {
    if (_showAlongRouteLabels) {
      long marker = _mapView.markerAtIndex(_alongRoutePois, poiIndex);
      if (marker != 0) {
        Poi poi = _editableRoute.getAlongRouteWayPoint(poiIndex);
        if (poi != null) {
          _mapView.changeMarkerTextToShow(_alongRoutePois, marker, poi.getName(), true);        
        }
      }
    }
  }

  /**
   * Only the waypoint marker is removed; the route line is left as it is.
   */
  void deleteAlongRouteWayPointUILayer(int poiIndex) {
    long marker = _mapView.markerAtIndex(_alongRoutePois, poiIndex);
    if (marker != 0) {
      _mapView.removeMarker(_alongRoutePois, marker, true);
    }
  }

  void moveAlongRouteWayPointUILayer(int poiIndex) {
    Poi poi = _editableRoute.getAlongRouteWayPoint(poiIndex);
    if (poi != null) {
      long marker = _mapView.markerAtIndex(_alongRoutePois, poiIndex);
      if (marker != 0) {
        int zoom = _editableRoute.getZoom();
        int x = poi.getX();
        int y = poi.getY();
        _mapView.moveMarker(_alongRoutePois, marker, x, y, zoom, true);        
      }
    }
  }

  /**
   * The first argument is compared with the two group handles to choose the callback, and
   * markerIndex is passed on as the point index within that group.
   */
  @Override
  public void onMarkerClick(long mapviewID, long annotationId, int markerIndex) {
    if (_listener == null)
      return;
    if (mapviewID == _onRoutePois) {
      _listener.tappedOnRoutePoint(markerIndex);
    } else if (mapviewID == _alongRoutePois) {
      _listener.tappedOnAlongRouteWayPoint(markerIndex);
    }
  }

  /**
   * TapOnRoutePointListener is a listener that tracks when a user taps on a
   * route point. 
   * 
   */
  public interface TapOnRoutePointListener {
    public void tappedOnRoutePoint(int index);
    public void tappedOnAlongRouteWayPoint(int index);
  }

  /*
   * if the user data of the pois in the original route and the current route differ, then the
   * target is changed so fix the UI layer. this only changes the icon.
   */
  public void updateTargetPointIconIfNecessary() {
    // For example, if the target moves from 1 to 2, marker 1 gets the plain on-route icon, marker
    // 2 gets the target icon, the group is refreshed, and the field becomes 2. A marker lookup
    // that returns 0 skips its icon change.
    int targetPoiIndex = _editableRoute.getUserIntData();
    if (targetPoiIndex != _targetPoiIndex) {
      long oldPoiHandle =_mapView.markerAtIndex( _onRoutePois,_targetPoiIndex);
      if (oldPoiHandle != 0) {
        String route_point_icon = GetIconPaths.get_onroutepoint_icon_path();
        float route_point_den = GetIconPaths.get_onroutepoint_density();
        _mapView.changeMarkerTextOrIcon(_onRoutePois, oldPoiHandle, true, route_point_icon, false, route_point_den);
      }
      long newPoiHandle =_mapView.markerAtIndex( _onRoutePois,targetPoiIndex);
      if (newPoiHandle != 0) {
        String route_point_icon = GetIconPaths.get_targetroutepoint_icon_path();
        float route_point_den = GetIconPaths.get_targetroutepoint_density();
        _mapView.changeMarkerTextOrIcon(_onRoutePois, newPoiHandle, true, route_point_icon, false, route_point_den);
      }
      _mapView.markerGroupUpdateRenderingBucket(_onRoutePois);
      // change the current target into the new target
      _targetPoiIndex = targetPoiIndex;
    }
  }
}
