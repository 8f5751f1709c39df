/*
 * Keeps one marker group on the map view, made lazily and reused: each call clears it, adds a
 * marker per result, collects their coordinates into a bounds builder, then pushes the group to
 * rendering. The camera then fits those bounds when the container asks for it and there are at
 * least two results; otherwise it moves to the highlighted result, and with neither it stays put.
 * removeUIElementsFromMap drops the group and resets the handle, so the next add makes a new one.
 */
package milator.autosuggest;

import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;

import java.util.List;

import milator.mbglintf.GetIconPaths;
import milator.mbglintf.MapViewLayout;
import milator.mbglintf.TrackListScreenNavigator;

/**
 * Shows the places picked from the auto-suggest search on the map: one labelled marker per result,
 * the chosen one in the search-result colour. Explored results (marinas, boat ramps) are all fitted
 * into view; otherwise the map centres on the chosen one.
 */
public class AutoSuggestOverlayController {
    private TrackListScreenNavigator _navigator;
    /**
     * Marker group handle; 0 means no group exists yet.
     */
    private long _markerGroup = 0;
    /**
     * Padding passed along when fitting the bounds, so markers at the edge are not flush with the
     * view.
     */
    private int[] _paddingBbox = {40, 40, 40, 40};

    public AutoSuggestOverlayController(TrackListScreenNavigator navigator) {
        _navigator = navigator;
    }

    private MapView getMapView() {
        return _navigator.getContainerMapView().getMapView();
    }

    public void addUIElementsToMap(AutoSuggestSearchResultContainer results) {
        MapView mapView = getMapView();
        if (_markerGroup == 0)
            _markerGroup = mapView.makeAndAddMarkerGroup();
        // Clearing before adding keeps markers from an earlier search off the map.
        mapView.markerGroupClear(_markerGroup, false);

        List resultsV = results.getAutoSuggestSearchResultV();
        int highlighted = results.getHighlightedIndex();
        LatLngBounds.Builder bounds = new LatLngBounds.Builder();
        for (int i = 0; i < resultsV.size(); i++) {
            AutoSuggestSearchResultContainer.AutoSuggestSearchResult r =
                    (AutoSuggestSearchResultContainer.AutoSuggestSearchResult) resultsV.get(i);
            // A highlighted index of -1, or one past the end, marks no result as chosen.
            boolean chosen = (i == highlighted);
            String icon = chosen ? GetIconPaths.get_search_result_icon_path()
                                 : GetIconPaths.get_wpl_location_icon_path();
            float density = chosen ? GetIconPaths.get_search_result_density()
                                   : GetIconPaths.get_wpl_location_icon_density();
            mapView.addMarkerAtLonLat(_markerGroup, false, r.getLongitude(), r.getLatitude(), icon,
                    false, MapView.BOTTOM_CENTER, density, 0.0f, r.getNameNotEmpty(), null);
            // LatLng takes latitude first, while the marker call above takes longitude first.
            bounds.include(new LatLng(r.getLatitude(), r.getLongitude()));
        }
        mapView.markerGroupUpdateRenderingBucket(_markerGroup);

        MapViewLayout mapViewLayout = _navigator.getContainerMapView();
        // A single result gives bounds around one point, so it falls through to centring on the
        // highlighted result instead.
        if (results.getZoomToBbox() && resultsV.size() >= 2) {
            MapboxMap mapboxMap = mapView.getMapboxMap();
            CameraPosition cameraPosition = mapboxMap.getCameraForLatLngBounds(bounds.build(), _paddingBbox);
            mapboxMap.setCameraPosition(cameraPosition);
        } else if (highlighted >= 0 && highlighted < resultsV.size()) {
            AutoSuggestSearchResultContainer.AutoSuggestSearchResult r =
                    (AutoSuggestSearchResultContainer.AutoSuggestSearchResult) resultsV.get(highlighted);
            mapViewLayout.moveMapToLonLat(r.getLongitude(), r.getLatitude());
        }
    }

    public void removeUIElementsFromMap() {
        if (_markerGroup != 0) {
            getMapView().removeMarkerGroup(_markerGroup);
            _markerGroup = 0;
        }
    }
}
