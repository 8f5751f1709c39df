/*
 * Builds the chart search panel: a text box and a button that both run the same search. The search
 * takes the trimmed query together with the map's current center and zoom and hands them to a
 * SearchQuadUtil task. The builder registers itself as that task's listener, so results come back
 * through onSuccesfulSearch and go to the navigator, which puts them on the map. A blank query
 * shows an info dialog instead of searching.
 */
package milator.mbglintf;

import android.content.Context;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapView;

import java.util.Vector;

import milator.view.ActivityWithBuiltInDialogs;
import milator.view.R;
import milator.view.SearchQuadUtil;

class SearchChartsViewBuilder implements SearchQuadUtil.SearchQuadUtilListener {

	private View _topView;
	private EditText _inputTextBox;
	private TrackListScreenNavigator _navigator;


	/**
	 * The layout is inflated with the map view's context and no parent; the caller gets it from
	 * getView and attaches it.
	 */
	public SearchChartsViewBuilder(TrackListScreenNavigator trackNavigator) {
		_navigator = trackNavigator;
		MapViewLayout mapViewLayout = _navigator.getContainerMapView();
		Context ctx = mapViewLayout.getContext();
		LayoutInflater inflater = 
			(LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		_topView = inflater.inflate(R.layout.search_maps_view, null);
		_inputTextBox = (EditText) _topView.findViewById(R.id.searchstring);
		// Any editor action, whatever its actionId, starts the search and is reported as handled
		// by returning true.
		_inputTextBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView view, int actionId, KeyEvent k) {
				handleSearch();
				return true;
			}
		});
		Button searchButton = (Button) _topView.findViewById(R.id.search);
		searchButton.setOnClickListener(_searchButtonClickListener);
	}

	void buildView() {
	}

	View getView() {
		return _topView;
	}


	private void hideVirtualKeyBoard() {
		try {
			MapViewLayout mapViewLayout = _navigator.getContainerMapView();
			Context ctx = mapViewLayout.getContext();
			InputMethodManager imm = 
				(InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
			// Any failure while hiding the soft keyboard is swallowed, so it never stops the
			// search that follows from running.
			imm.hideSoftInputFromWindow(_inputTextBox.getWindowToken(), 0);
		} catch(Exception e) { }	
	}

	private View.OnClickListener _searchButtonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			handleSearch();
		}
	};


	private void handleSearch() {
		String input = _inputTextBox.getText().toString();
		// Whitespace-only text counts as empty, and input is reassigned to its trimmed form, so "
		// reef " is searched as "reef".
		boolean fError = (input == null || ((input = input.trim()).equals("")));

		MapViewLayout mapViewLayout = _navigator.getContainerMapView();
		// The map view's context must be an ActivityWithBuiltInDialogs, because its dialog helpers
		// show the error and it is passed to the search task.
		ActivityWithBuiltInDialogs activity = (ActivityWithBuiltInDialogs) mapViewLayout.getContext();
		if (fError) {
			activity.prepareInfoDialog("Invalid search text",
					"Please enter a valid map or feature name to search.", null);
			activity.showDialog(1);
		} else {
			hideVirtualKeyBoard();
			MapView mapView = mapViewLayout._mapView;
			// The current camera center and zoom are passed to the search task along with the
			// query.
			LatLng center = mapView.getCenterCoordinate();
			double longInit = center.getLongitude();
			double latInit = center.getLatitude();

			double zoom = mapView.getZoomLevel();
			SearchQuadUtil searchQUtil = 
				new SearchQuadUtil(latInit, longInit, zoom, input, activity, this);
			searchQUtil.execute();
		}
	}

	/**
	 * Called by the search task with its results, which go straight to the navigator.
	 */
	@Override
	public void onSuccesfulSearch(Vector searchResults) {
		_navigator.addChartSearchResultsToMap(searchResults);
	}

}
