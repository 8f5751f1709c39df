/*
 * Lets the user drag a resizable rectangle over the map, finds the charts that overlap it, and
 * shows them as an overlay layer with buttons to list or download them. prepareForSelection builds
 * the rectangle and the inflated button bar on its first call, or resets and reshows them later,
 * then calls buildView(null). The overlapping-charts button converts the rectangle's corners to
 * latitude and longitude, rejects areas that are too large, and starts a SearchQuadUtil. Its
 * onSuccesfulSearch callback feeds buildView, which stores the results in the inherited layer and
 * toggles the list and download buttons. clear and doneWithSelection use views that
 * prepareForSelection creates, so it must run first.
 */
package milator.view;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.util.Enumeration;
import java.util.Vector;

import milator.grid.WGS84Position;
import milator.map.CanvasPoint;
import milator.mbglintf.MapViewLayout;
import milator.mbglintf.TrackListScreenNavigator;
import milator.network.SearchResult;
import milator.storage.DeviceContext;
import milator.util.Pair;
import milator.util.Polygon;

public class SelectAreaOnMapViewBuilder extends SearchResultsOverlayLayer implements SearchQuadUtil.SearchQuadUtilListener {
	
	private MapViewLayout _mlv;
	private ResizableRectangle _rr;
	private View _viewOverlappingCharts;
	private View _downloadAllButton;
	private View _listAllButton;
	private View _topView;
	
	/**
	 * Limit on the selected area in square degrees (latitude span times longitude span). Because
	 * the check uses >=, an 8° by 8° box (64) is already rejected.
	 */
	private static final float MAX_AREA_IN_LOTLAT = 64.0f;
	
	/**
	 * Scratch buffer reused on each click to receive the rectangle's x0, y0, x1, y1 pixel bounds
	 * without allocating.
	 */
	private int[] _4tmpints = new int[4];
	/**
	 * The search in flight: set when a search starts and cleared by its success callback or by
	 * cancelBackgroundThreads.
	 */
	private SearchQuadUtil _snqu = null;
	
	/**
	 * Ensures this layer is added to the map view only once, on the first viewResultsOnMap.
	 */
	private boolean _layerAddedToMapView = false;
	/**
	 * One toast is reused for every help message, so repeated long presses replace its text
	 * instead of queueing new toasts.
	 */
	private Toast _helpToast = null;
	
	public SelectAreaOnMapViewBuilder(ActivityWithBuiltInDialogs activity, 
			MapViewLayout mlv,
			TrackListScreenNavigator tnavig) {
		super(activity, tnavig);
		_mlv = mlv;
		_rr = null;
		_viewOverlappingCharts = null;
	}
	
	
	public void prepareForSelection() {
		// 1. show the rectangle in the middle of the map.
		// 2. Show the buttons on top.
		int intialWidth = (int)(DeviceContext.getDensityScaleFactor() * 50.0f);
		int intialHeight = (int)(DeviceContext.getDensityScaleFactor() * 50.0f);
		
		// The first call creates and attaches the widgets; later calls only reset and reshow them.
		if (_rr == null) {
			// We need to create the widgets in this case
			Context context = _mlv.getContext();
			ResizableRectangle resizableRect = new ResizableRectangle(context, intialWidth, intialHeight);

			RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, 
				RelativeLayout.LayoutParams.FILL_PARENT);
			params2.addRule(RelativeLayout.CENTER_IN_PARENT);
			_mlv.addView(resizableRect, params2);
			_rr = resizableRect;
					
			LayoutInflater inflater = (LayoutInflater)_activity.getSystemService
					      (Context.LAYOUT_INFLATER_SERVICE);
		
			// Inflated with no parent, so its layout params are supplied explicitly when it is
			// added to the map layout below.
			View buttonsView = inflater.inflate(R.layout.select_area_on_map, null);
			
			Button vov = (Button)buttonsView.findViewById(R.id.viewoverlapping);
			vov.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showOverlappingCharts();			
				}
	        });
			// A long press shows a short help toast naming the button's action.
			vov.setOnLongClickListener(new HelpLongClickListener("View Overlapping Charts"));
			_viewOverlappingCharts = vov;
			
			                    
			_downloadAllButton = buttonsView.findViewById(R.id.download);
			_downloadAllButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					downloadAllCharts();						
				}
	        });
			_downloadAllButton.setOnLongClickListener(new HelpLongClickListener("Download All Charts"));
			
			_listAllButton = buttonsView.findViewById(R.id.viewaslist);
			_listAllButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showAsList();						
				}
	        });
			_listAllButton.setOnLongClickListener(new HelpLongClickListener("Results List"));
			
			{
				_topView = buttonsView;
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, 
				                RelativeLayout.LayoutParams.WRAP_CONTENT);
				params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				params.addRule(RelativeLayout.CENTER_HORIZONTAL);
				
				_mlv.addView(_topView, params);
			}
		}
		else {
			// just resize, make visible and redisplay in this case
			_rr.setWidthHeight(intialWidth, intialHeight);
			_rr.setVisibility(View.VISIBLE);
			_topView.setVisibility(View.VISIBLE);
		}
		// With null, no "no charts" dialog can appear; the layer redraws whatever results it
		// already holds, and the buttons are shown or hidden to match.
		buildView(null);
	}
	
	
	/**
	 * Hides the widgets but keeps them attached, so the next prepareForSelection reuses them.
	 */
	public void doneWithSelection() {
		_rr.setVisibility(View.GONE);
		_topView.setVisibility(View.GONE);
	}
	
	class HelpLongClickListener implements View.OnLongClickListener {
		HelpLongClickListener(String message) {
			_messageOnLongClick = message;
		}

		private String _messageOnLongClick;
		/* (non-Javadoc)
		 * @see android.view.View.OnLongClickListener#onLongClick(android.view.View)
		 */
		@Override
		public boolean onLongClick(View v) {
			getHelpToast(_messageOnLongClick).show();
			return true;
		}
	}

	private void showOverlappingCharts() {
		if (_rr == null) {
			return;
		}

		// The two pixel pairs are opposite corners of the rectangle and are converted separately
		// to map coordinates.
		_rr.getBoundingPixelCoordinates(_4tmpints);
		int x0 = _4tmpints[0];
		int y0 = _4tmpints[1];
		int x1 = _4tmpints[2];
		int y1 = _4tmpints[3];
		
		WGS84Position pos0 = _mlv.getLatLonFromPixel(x0, y0).getAsWGS84Position();
		float lon0 = (float)pos0.longitude;
		float lat0 = (float)pos0.latitude;
		
		WGS84Position pos1 = _mlv.getLatLonFromPixel(x1, y1).getAsWGS84Position();
		float lon1 = (float)pos1.longitude;
		float lat1 = (float)pos1.latitude;

		// The absolute values make corner order irrelevant. Corners at (10°, 50°) and (14°, 55°)
		// give 4 × 5 = 20, which is under the limit.
		float areaInDegreeLat = (Math.abs(lat1 - lat0) * Math.abs(lon1 - lon0));
		if (areaInDegreeLat >= MAX_AREA_IN_LOTLAT) {
			_activity.prepareInfoDialog("Too large area selected",
					"You have selected too large an area. Please select a smaller area. You can zoom in more closely to select your area of interest.", null);
			_activity.showDialog(1);
			return;
		}		 
		
		showChartsOverlappingWithRect(lon0, lat0, lon1, lat1);		
	}

	
	private void showChartsOverlappingWithRect(float lon0, float lat0, float lon1, float lat1) {
		// Each search replaces the previous reference; results come back through onSuccesfulSearch
		// on this object.
		_snqu = new SearchQuadUtil(lon0, lat0, lon1, lat1, _activity, this);
		_snqu.execute();
	}
	
	
	@Override
	public void onSuccesfulSearch(Vector _searchResults) {
		buildView(_searchResults);
		// Dropping the reference after use stops cancelBackgroundThreads from acting on a finished
		// search.
		_snqu = null;
	}

	
	/**
	 * Pairs each result's map key with its view name, in result order, and hands the list to the
	 * navigator. Does nothing until a search has stored results.
	 */
	private void downloadAllCharts() {
		Vector searchResults = getSearchResults();
		if (searchResults != null) {
			
			Vector catalogAndMapNameList = new Vector();
			Enumeration elements = searchResults.elements();
			while (elements.hasMoreElements()) {
				SearchResult sr = (SearchResult)elements.nextElement();
				String catalogKey = sr.getMapKey();
				String mapName = sr.getViewName();

				Pair catalogAndMap = new Pair(catalogKey, mapName);
				catalogAndMapNameList.addElement(catalogAndMap);
			}
			
			_tnavig.downloadAllCharts(catalogAndMapNameList, true, 15);						
		}
	}
	
	
	private void showAsList() {
		Vector searchResults = getSearchResults();
		if (searchResults != null) {
			_tnavig.showSearchResultsAsList(searchResults);
		}
		
	}

	/**
	 * Adds the layer to the map on first use, stores the results, then centres the map on the
	 * first result's polygon centroid when that result has geometry, and redraws.
	 */
	private void viewResultsOnMap(Vector searchResults) {
	
		if (! _layerAddedToMapView) {
			_layerAddedToMapView = true;
			_mlv.addOverlayLayer(this);
		}
		
		this.setSearchResults(searchResults);
		// by default center on one of them
		if (searchResults != null && searchResults.size() > 0) {
			SearchResult oneSearchResult = (SearchResult)searchResults.elementAt(0);
			if (oneSearchResult.hasGeometry()) {
				Polygon searchPoly = oneSearchResult.getPolygon();

				CanvasPoint initialPoint = new CanvasPoint(searchPoly.getCentroidX(), searchPoly.getCentroidY());
				_mlv._mapView.changeMapCenter(initialPoint, 17);	
			}
		}

		_mlv.redrawLayer(this);
	}
	
	
	private void buildView(Vector searchResults) {
		// A non-null empty vector means the search found nothing. The dialog is shown and the
		// previous results and button states stay unchanged. Null only refreshes the display.
		if (searchResults != null && searchResults.size() == 0) {
			_activity.prepareInfoDialog("No charts found",
					"No charts were found in the selected area. Please select a different area and retry.", null);
			_activity.showDialog(1);
			return;			
		}
		viewResultsOnMap(searchResults);
		setVisibility();
	}
	
	/**
	 * The list and download buttons are visible only while the layer holds at least one result.
	 */
	private void setVisibility() {
		Vector searchResults = getSearchResults();
		if (searchResults == null || searchResults.size() == 0) {
			_listAllButton.setVisibility(View.GONE);
			_downloadAllButton.setVisibility(View.GONE);		
		}
		else {
			_listAllButton.setVisibility(View.VISIBLE);
			_downloadAllButton.setVisibility(View.VISIBLE);		
		}
	}	
	
	/**
	 * Stops any running search through OnActivityPause and drops it; does nothing when no search
	 * is running.
	 */
	public void cancelBackgroundThreads() {
		if (_snqu != null) {
			_snqu.OnActivityPause();
			_snqu = null;
		}
	}
	
	/**
	 * After the base class clears its results, this redraws the layer and updates the buttons from
	 * whatever results remain.
	 */
	@Override
	public void clear() {
		super.clear();
		buildView(null);
	}
	
	
	/**
	 * The toast is created lazily, anchored to the top right, and only its text changes between
	 * uses.
	 */
	private Toast getHelpToast(String message) {
		if (_helpToast == null) {
			_helpToast= Toast.makeText(_activity, "", Toast.LENGTH_SHORT);
			_helpToast.setGravity(Gravity.TOP|Gravity.RIGHT, 0, 0);
		}
		_helpToast.setText(message);
		return _helpToast;
	}
 	
}
