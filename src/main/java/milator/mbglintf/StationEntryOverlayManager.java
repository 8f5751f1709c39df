/*
 * Puts tide and current stations on the map as one marker group and opens the tide display for a
 * tapped station. The station vector is fixed at construction. addUIElementsToMap creates or
 * reuses the group, fills it with one marker per station and centers the map on the first station,
 * and removeUIElementsFromMap removes the group.
 */
package milator.mbglintf;

import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MarkerTapListener;

import java.util.Enumeration;
import java.util.Vector;

import milator.marineweather.StationEntry;
import milator.util.ProjectionUtil;

class StationEntryOverlayManager implements MarkerTapListener {
	
	private TrackListScreenNavigator _trackNavigator;
	private Vector _results = null;
	/**
	 * 0 means no group exists; it is reset to 0 on removal so a later removal does nothing.
	 */
	private long _markerGroup = 0;
	private MapViewLayout _mlv;
	
	StationEntryOverlayManager(TrackListScreenNavigator trackNavigator, Vector v) {
		_trackNavigator = trackNavigator;
		_mlv = trackNavigator.getContainerMapView();
		_results = v;
		_markerGroup = 0;
	}
	
	void deallocObject() {
		removeExistingMarkerGroup();
	}
	
	private void removeExistingMarkerGroup() {
		if (_markerGroup != 0) {
			MapViewLayout mapViewLayout = _mlv;
			MapView mapView = mapViewLayout._mapView;
			mapView.removeMarkerGroup(_markerGroup);
			_markerGroup = 0;
		}
	}
	
	private void addMarkersForStations() {
		// A null station vector adds no markers and creates no group.
		if (_results == null) {
			return;
		}
		MapViewLayout mapViewLayout = _mlv;
		MapView mapView = mapViewLayout._mapView;	
		if (_markerGroup == 0) {
			long markerGroup = mapView.makeAndAddMarkerGroup();
			mapView.markerGroupSetTapCallback(markerGroup, this);
			_markerGroup = markerGroup;
		}
		// Clearing before refilling makes a repeated call replace the markers instead of adding
		// duplicates.
		mapView.markerGroupClear(_markerGroup, false);
		
		Enumeration<StationEntry> ent = _results.elements();
		boolean firstTime = true;
		while (ent.hasMoreElements()) {
			StationEntry se = ent.nextElement();
			int type = se.getType();
			float density;
			String iconPath;
			// 0: high/low tide, 1: tidal currents, 2: active currents
			switch (type) {
			case 0:
				iconPath = GetIconPaths.get_high_low_tide_station_icon_path();
				density = GetIconPaths.get_high_low_tide_station_density();
				break;
			case 1:
				iconPath = GetIconPaths.get_tidal_current_station_icon_path();
				density = GetIconPaths.get_tidal_current_station_density();
				break;
			case 2:
				iconPath = GetIconPaths.get_active_current_station_icon_path();
				density = GetIconPaths.get_active_current_station_density();
				break;
			// Any other type gets the default marker icon and density.
			default:
				iconPath = GetIconPaths.get_default_marker_icon_path();
				density = GetIconPaths.get_default_marker_density();
			}

			int x = se.getX();
			int y = se.getY();

			// Only the first station moves the map; the map is not fitted to the other stations.
			if (firstTime) {
				firstTime = false;
				float [] tmpf = new float[2];
				// Converted with level 20, the same level given to addMarker below.
				ProjectionUtil.toLonLatPosition(x, y, 20, tmpf);
				mapViewLayout.moveMapToLonLat(tmpf[0], tmpf[1]);
			}

			String label = se.getStationName();
			if (label == null) {
				label = "";
			}

			mapView.addMarker(_markerGroup, true, x, y, 20, 
					iconPath, false, MapView.BOTTOM_CENTER, density, 0.0f,
					label, null);
		}
		mapView.markerGroupUpdateRenderingBucket(_markerGroup);
		
	}


	@Override
	public void onMarkerClick(long markerGroupId, long markerId, int indexId) {
		// Every station gets a marker, in vector order, so indexId is used directly as the
		// position in _results; with a null vector every tap falls outside the range and is
		// ignored.
		int numResults = (_results != null)? _results.size() : 0;
		boolean validIndex = (indexId >= 0 && indexId < numResults);
		if (validIndex) {
			StationEntry station = (StationEntry) _results.elementAt(indexId);
			showResults(station);
		}
	}
	
	private void showResults(StationEntry station) {
		String stationId = station.getStationId();
		_trackNavigator.displayTideForStation(stationId);
	}

	void addUIElementsToMap() {
		addMarkersForStations();
	}

	void removeUIElementsFromMap() {
		this.deallocObject();
	}	
}
