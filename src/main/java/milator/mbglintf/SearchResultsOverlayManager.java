/*
 * Shows chart search results on the map as one marker group plus an overlay bar on top, and turns
 * a marker tap into a download request for that chart. addUIElementsToMap stores the results,
 * places the markers and adds the bar; removeUIElementsFromMap removes the marker group and the
 * bar. The marker group handle is kept in _markerGroup, with 0 meaning none, and is created lazily
 * and reused across searches. The stored result vector is shared by the tap handler and the
 * list-view button.
 */
package milator.mbglintf;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.MarkerTapListener;

import java.util.Enumeration;
import java.util.Vector;

import milator.network.SearchResult;
import milator.util.Polygon;
import milator.util.ProjectionUtil;
import milator.view.MapDownloadUtil;
import milator.view.R;

class SearchResultsOverlayManager implements MarkerTapListener {
	
	/**
	 * Static switch: when true and there are two or more results, the camera is fitted to all
	 * result positions instead of centering on the first one.
	 */
	static boolean ZOOM_TO_BBOX_ENABLED = true;
	
	private TrackListScreenNavigator _navigator;
	/**
	 * Handle of the marker group; 0 means no group exists, and removal resets it to 0 so a second
	 * removal does nothing.
	 */
	private long _markerGroup = 0;
	
	SearchResultsOverlayManager(TrackListScreenNavigator trackNavigator) {
		_navigator = trackNavigator;
		_markerGroup = 0;
	}
	
	void deallocObject() {
		removeExistingMarkerGroup();
	}

	private void removeExistingMarkerGroup() {
		if (_markerGroup != 0) {
			MapViewLayout mapViewLayout = _navigator.getContainerMapView();
			MapView mapView = mapViewLayout._mapView;
			mapView.removeMarkerGroup(_markerGroup);
			_markerGroup = 0;
		}
	}

	/**
	 * Scratch buffer reused for each lon/lat conversion in the bounding-box pass; paddingBbox is
	 * passed with the bounds when the camera is fitted.
	 */
	float[] tmpfloats = new float[2];
	int[] paddingBbox = {40, 40, 40, 40};

	void addMarkersForResults(Vector searchResultsV) {
		MapViewLayout mapViewLayout = _navigator.getContainerMapView();
		MapView mapView = mapViewLayout._mapView;	
		// The group and its tap callback are created once; later calls clear and refill the same
		// group.
		if (_markerGroup == 0) {
			long markerGroup = mapView.makeAndAddMarkerGroup();
			mapView.markerGroupSetTapCallback(markerGroup, this);
			_markerGroup = markerGroup;
		}
		mapView.markerGroupClear(_markerGroup, false);
		Enumeration<SearchResult> searchResults = searchResultsV.elements();
		// Sentinels far outside any lon/lat range, so the first converted point replaces them; if
		// no point is seen, minLat stays above maxLat and the zoom step below is skipped.
		double minLon = 999999.0;
		double maxLon = -999999.0;
		double minLat = 999999.0;
		double maxLat = -999999.0;

		// With zero or one result no bounds are collected; the first result that has a polygon
		// just centers the map.
		boolean performZoom = ZOOM_TO_BBOX_ENABLED && searchResultsV.size() >= 2;

		boolean firstTime = true;
		while (searchResults.hasMoreElements()) {
			SearchResult sr = searchResults.nextElement();
			Polygon region = sr.getPolygon();
			// Results without a polygon get no marker, so marker indexes count only results with a
			// polygon, which onMarkerClick relies on.
			boolean validPolygon = region != null;
			if (!validPolygon) {
				continue;
			}
			int x = region.getCentroidX();
			int y = region.getCentroidY();
			if (!performZoom) {
				if (firstTime) {
					firstTime = false;
					float [] tmpf = new float[2];
					// Centroid coordinates are converted with level 17, the same level given to
					// addMarker below.
					ProjectionUtil.toLonLatPosition(x, y, 17, tmpf);
					mapViewLayout.moveMapToLonLat(tmpf[0], tmpf[1]);
				}
			} else {
				ProjectionUtil.toLonLatPosition(x, y, 17, tmpfloats);
				float lon = tmpfloats[0];
				float lat = tmpfloats[1];	

				minLon = Math.min(minLon, lon);
				maxLon = Math.max(maxLon, lon);

				minLat = Math.min(minLat, lat);
				maxLat = Math.max(maxLat, lat);
			}
			float density = GetIconPaths.get_search_result_density();
			String iconPath = GetIconPaths.get_search_result_icon_path();
			String label = sr.getViewName();
			if (label == null) {
				label = "";
			}
			mapView.addMarker(_markerGroup, true, x, y, 17, 
							  iconPath, false, MapView.BOTTOM_CENTER, density, 0.0f,
					  		  label, null);
		}
		
		// The rendering bucket is updated once, after all markers have been added.
		mapView.markerGroupUpdateRenderingBucket(_markerGroup);

		// Example: two results whose centroids convert to the same point give equal minimum and
		// maximum, so the map is just moved there. Two at different points give bounds from their
		// bottom-left and top-right corners, and the camera is fitted to them with paddingBbox.
		if (performZoom && minLat <= maxLat) {
			if (maxLat == minLat && maxLon == minLon) {
				mapViewLayout.moveMapToLonLat(minLon, minLat);
			} else {
				LatLng tr = new LatLng(maxLat, maxLon);
				LatLng bl = new LatLng(minLat, minLon);
				LatLngBounds bbox = new LatLngBounds.Builder().
									include(tr).include(bl).build();
				MapboxMap mapboxMap = _navigator.getMapboxMap();
				CameraPosition cameraPosition = mapboxMap.getCameraForLatLngBounds(bbox, paddingBbox);		
				mapboxMap.setCameraPosition(cameraPosition);
			}
		}
	}

	@Override
	public void onMarkerClick(long markerGroupId, long markerId, int indexId) {
		// indexId counts only the results with a polygon, which are the ones given markers; a null
		// vector or an out-of-range index is ignored.
		Vector searchResultsV = _currSearchResultsV;
		if (searchResultsV == null) {
			return;
		}
		int numResults = searchResultsV.size();
		boolean validIndex = (indexId >= 0 && indexId < numResults);
		if (!validIndex) {
			return;
		}
		SearchResult result = null;
		int markerIndex = 0;
		for (int i = 0; i < numResults; i++) {
			SearchResult sr = (SearchResult) searchResultsV.elementAt(i);
			if (sr.getPolygon() == null) {
				continue;
			}
			if (markerIndex == indexId) {
				result = sr;
				break;
			}
			markerIndex++;
		}
		if (result == null) {
			return;
		}
		// The chosen result is wrapped in a one-element vector because the conversion helper and
		// the navigator's download action both take vectors.
		Vector tmpV = new Vector();
		tmpV.addElement(result);
		Vector chartInfo = MapDownloadUtil.SearchResultsVToKeyNamePairV(tmpV, true);
		_navigator.downloadSelectedChartsClicked(chartInfo);
	}


	private View _searchView = null;


	/**
	 * Results last shown; read by onMarkerClick and showAsList, and null until addUIElementsToMap
	 * is called.
	 */
	Vector _currSearchResultsV = null;

	/**
	 * Inflates the overlay bar and attaches it full width on top of the map, then wires three
	 * buttons: list view, search again and cancel. Each button also gets a long-click toast
	 * showing its label.
	 */
	private void addSearchBar() {
		MapViewLayout mapViewLayout = _navigator.getContainerMapView();
		Context context = mapViewLayout.getContext();
		LayoutInflater inflater = 
			(LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout.LayoutParams layoutParams =
			new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

		View buttonsOverlay = inflater.inflate(R.layout.search_overlay, null);
		mapViewLayout.addViewOnTop(buttonsOverlay, layoutParams);
		_searchView = buttonsOverlay;

		final View info = buttonsOverlay.findViewById(R.id.viewaslist);

		info.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				showAsList();
			}
		});
		info.setOnLongClickListener(new HelpLongClickListener("Results List"));

		Button searchAgain = (Button) buttonsOverlay.findViewById(R.id.research);

		searchAgain.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				runSearchAgain();
			}
		});
		searchAgain.setOnLongClickListener(new HelpLongClickListener("Search Again"));
		
		View crossButton = buttonsOverlay.findViewById(R.id.cancel_search_mode);
		crossButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				cancelSearchCharts();
			}
		});
		crossButton.setOnLongClickListener(new HelpLongClickListener("Cancel Search"));
	}

	private void showAsList() {
		if (_currSearchResultsV != null) {
			_navigator.showSearchResultsAsList(_currSearchResultsV);
		}
	}

	private void cancelSearchCharts() {
		_navigator.removeChartSearchResultsFromMap();
	}

	private void runSearchAgain() {
		_navigator.searchChartsAction();
	}

	/**
	 * Does nothing when no bar is attached; the field is cleared so a later call also does
	 * nothing.
	 */
	private void removeSearchBar() {
		if (_searchView != null) {
			MapViewLayout mapViewLayout = _navigator.getContainerMapView();	
			mapViewLayout.removeViewFromTop(_searchView);
			_searchView = null;
		}
	}
	
	void addUIElementsToMap(Vector searchResults) {
		_currSearchResultsV = searchResults;
		addMarkersForResults(searchResults);
		addSearchBar();
	}

	/**
	 * Removes the markers through deallocObject and then the bar; the stored result vector is left
	 * as it is.
	 */
	void removeUIElementsFromMap() {
		this.deallocObject();
		removeSearchBar();
	}
	
	/**
	 * Shows a short toast with a fixed label on long click and consumes the event.
	 */
	class HelpLongClickListener implements View.OnLongClickListener {
		private String _messageOnLongClick;

		HelpLongClickListener(String messageOnLongClick) {
			_messageOnLongClick = messageOnLongClick;
		}
		@Override
		public boolean onLongClick(View v) {
			getHelpToast(_messageOnLongClick).show();
			return true;
		}
	}

	private Toast _helpToast = null;

	/**
	 * One toast is created lazily, placed at the top right and reused, so each long press replaces
	 * its text instead of making a new toast.
	 */
	private Toast getHelpToast(String message) {
		if (_helpToast == null) {
			 _helpToast = Toast.makeText(_navigator.getContext(), "", Toast.LENGTH_SHORT);
			 _helpToast.setGravity(Gravity.TOP | Gravity.RIGHT, 0, 0);
		}
		_helpToast.setText(message);
		return _helpToast;
	}


}
