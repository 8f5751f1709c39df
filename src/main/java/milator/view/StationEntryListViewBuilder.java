/*
 * Builds the station list screen: a button above a ListView whose rows come either from a catalog
 * load or from the favorites database, chosen by the mode given to the constructor. loadFile
 * starts the matching background helper. Its callback (fileLoaded or listOfResults) refills the
 * adapter through populateListView, which also keeps the Vector for the map button. A tap opens
 * the map on one station, and a long press shows a mode-specific action dialog whose chosen
 * position is mapped back to the remembered row. The owning activity must forward pause and resume
 * so running helpers are stopped and an unfinished catalog load is started again.
 */
package milator.view;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import java.util.Enumeration;
import java.util.Vector;

import milator.marineweather.StationEntry;

public class StationEntryListViewBuilder implements WeatherCatalogLoaderUtil.WeatherCatalogLoaderUtilListner,
											WeatherDbOperUtil.WeatherDbOperUtilListener
{
	public static final int STATION_LIST_FROM_CATALOG = 0;
	public static final int STATION_LIST_FAVORITES = 1;
	
	private View _topView;
	private ActivityWithBuiltInDialogs _activity;
	private ListView _listView;
	private VectorBasedListAdapter _listAdapter;
	private int _mode;
	private int _countryCode;
	private int _catalogType;
	private String _key;
	/**
	 * Last list shown, kept so viewOnMap can pass every listed station to the map; null until the
	 * first non-null result arrives.
	 */
	private Vector _stationV = null;
	
	private LaunchStationDataActivityUtil _kvu = null;
	private WeatherCatalogLoaderUtil _rslutil = null;
	/**
	 * True from the start of a catalog load until fileLoaded runs; OnActivityPause drops the
	 * helper but leaves this flag set.
	 */
	private boolean _catalogLoadPending = false;
	private WeatherDbOperUtil _wdou = null;
	
	/**
	 * Positions in these arrays are the action codes handled in LongClickActionListResponse, so
	 * reordering an array changes what each choice does.
	 */
	private String[] _stationLongClickActionsCatalogMode = {"View", "Add to Favorites", "Remove from Favorites", "Cancel"};
	private String[] _stationLongClickActionsFavoriteMode = {"View", "Remove from Favorites", "Cancel"};
	/**
	 * Row index saved by the long press and read later when the dialog reports a choice; -1 until
	 * the first long press.
	 */
	private int _longClickedIndex = -1;
	
	public StationEntryListViewBuilder(ActivityWithBuiltInDialogs activity, int mode, int countryCode, int catalogType,
										String key)
	{
		_activity = activity;
		_mode = mode;
		// Catalog parameters are stored only in catalog mode; in favorites mode they keep their
		// field defaults and are never read, since only catalog loads use them.
		if(mode == STATION_LIST_FROM_CATALOG) {
			_countryCode = countryCode;
			_catalogType = catalogType;
			_key = key;
		}
		// The view is inflated here, so getView can be called right after construction, before any
		// data is loaded.
		setupView();
	}

	public View getView()
	{
		return _topView;
	}
	
	private void setupView() {
		LayoutInflater factory =
            (LayoutInflater)_activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		_topView = factory.inflate(R.layout.button_and_listview, null);
		
		Button refreshBtn = (Button)_topView.findViewById(R.id.refresh);
		refreshBtn.setVisibility(View.VISIBLE);
		// The layout's refresh button is reused as the map button.
		refreshBtn.setText("View On Map");
		refreshBtn.setOnClickListener(_viewOnMapListener);
		
		_listView = (ListView)_topView.findViewById(R.id.list);
		_listView.setVisibility(View.VISIBLE);
		_listAdapter = new VectorBasedListAdapter(_activity);
		_listView.setAdapter(_listAdapter);
		
		_listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position,
										long id)
			{
				ListItemClickBody((ListView)parent, v, position, id);
			}
		});
		
		_listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			
			public boolean onItemLongClick(AdapterView<?> parent, View v, int position,
											long id)
			{
				return ListItemLongClickBody((ListView)parent, v, position, id);
			}
		});
	}
	
	/**
	 * A null result leaves the current rows and _stationV untouched; otherwise the adapter is
	 * cleared and rebuilt from every entry, so a second call replaces the rows rather than
	 * appending to them.
	 */
	private void populateListView(Vector stationList) {
		if(stationList == null) {
			return;
		}
		_stationV = stationList;
		_listAdapter.removeAllElements();
		Enumeration en = stationList.elements();
		while(en.hasMoreElements()) {
			StationEntry se = (StationEntry)en.nextElement();
			StationEntryListElement cle = new StationEntryListElement(se);
			_listAdapter.addElement(cle);
		}
		_listAdapter.notifyDataSetChanged();
	}
	
	public static class StationEntryListElement implements VectorBasedListAdapter.ListElement
	{
		private StationEntry _entry;
		
		StationEntryListElement(StationEntry entry)
		{
			_entry = entry;
		}

		/**
		 * Falls back to the station id when the name is null or empty, so a row is not left blank
		 * for a station without a name.
		 */
		public String getName() {
			String name = _entry.getStationName();
			if(name == null || name.equals("")) {
				name = _entry.getStationId();
			}
			return name;
		}
		
		public StationEntry getStationEntry() {
			return _entry;
		}
	}
	
	private void ListItemClickBody(ListView lv, View v, int idx, long id)
	{
		Object selectedElement = lv.getAdapter().getItem(idx); 
		if(selectedElement != null) {
			StationEntryListElement cle = (StationEntryListElement)selectedElement;
			StationEntry se = cle.getStationEntry();
			selectAction(se);
		}
	}
	
	public void registerAction() {
		_kvu = new LaunchStationDataActivityUtil(_activity, null);
		_kvu.registerAction();
	}
	
	/**
	 * Starts the map activity in "tide" mode, passing only the station id.
	 */
	private void selectAction(StationEntry entry) {
		// Call the Map activity for stations.
		Intent mvIntent = new Intent(_activity, milator.mbglintf.HelloActivity.class);
		mvIntent.putExtra("mode", "tide");
		mvIntent.putExtra("stationid", entry.getStationId());
		_activity.startActivity(mvIntent);
	}
	
	private void selectActionLegacy(StationEntry se) {
		_kvu = new LaunchStationDataActivityUtil(_activity, se);
		_kvu.execute();
	}
	
	private void loadCatalogFile() {
		_catalogLoadPending = true;
		_rslutil = new WeatherCatalogLoaderUtil(_countryCode, _catalogType, _key, _activity, this);
		_rslutil.execute();
	}

	/**
	 * Catalog loader callback; clearing the flag keeps OnActivityResume from loading again, and a
	 * null list keeps the old rows.
	 */
	public void fileLoaded(Vector stationList, int resultCode)
	{
		_catalogLoadPending = false;
		if(stationList != null) {
			populateListView(stationList);
		}
		_rslutil = null;
	}
	
	/**
	 * Stops each running helper and drops its reference, so the next load builds a new helper
	 * instead of reusing a stopped one.
	 */
	public void OnActivityPause() {
		if(_rslutil != null) {
			_rslutil.OnActivityPause();
			_rslutil = null;
		}
		if(_wdou != null) {
			_wdou.OnActivityPause();
			_wdou = null;
		}
		if(_kvu != null) {
			_kvu.OnActivityPause();
			_kvu = null;
		}
	}

	/**
	 * Restarts a catalog load that a pause cancelled before it finished.
	 */
	public void OnActivityResume() {
		if(_catalogLoadPending && _rslutil == null) {
			loadCatalogFile();
		}
	}

	public void loadFile() {
		if(_mode == STATION_LIST_FROM_CATALOG) {
			loadCatalogFile();
		}
		else if(_mode == STATION_LIST_FAVORITES) {
			loadFavoriteStations();
		}
	}

	private void loadFavoriteStations() {
		_wdou = new WeatherDbOperUtil(_activity, this);
		_wdou.showFavoriteStations();
	}

	/**
	 * Database helper callback: a list tagged 0 always refills the rows, a list tagged 2 refills
	 * them only in favorites mode, and other tags are ignored.
	 */
	public void listOfResults(Vector stationList, int type)
	{
		if(type == 0) {
			if(stationList != null) {
				populateListView(stationList);
			}
		}
		else if(type == 2) {
			if(_mode == STATION_LIST_FAVORITES) {
				if(stationList != null) {
					populateListView(stationList);
				}
			}
		}
	}
	
	/**
	 * Each add or remove builds a new helper, replacing whatever helper _wdou held before.
	 */
	private void favoriteAction(StationEntry stationEntry, boolean addToFavorites) {
		_wdou = new WeatherDbOperUtil(_activity, this);
		if(addToFavorites) {
			_wdou.addFavoriteStation(stationEntry);
		}
		else {
			_wdou.removeFavoriteStation(stationEntry);
		}
	}
	
	/**
	 * Returns null for an unknown mode, and the long press then goes unhandled.
	 */
	String[] getActionList() {
		if(_mode == STATION_LIST_FROM_CATALOG) {
			return _stationLongClickActionsCatalogMode;
		}
		else if(_mode == STATION_LIST_FAVORITES) {
			return _stationLongClickActionsFavoriteMode;
		}
		return null;
	}
	
	private boolean ListItemLongClickBody(ListView lv, View v, int idx, long id) {
        String ll[];
		
		_longClickedIndex = idx; // For actions.
		ll = getActionList();
		if(ll != null) {
			// Present long click options dialog.
			_activity.prepareActionsListDialog(ll, "Select Action", _longClickResponder);
			// This dialog id must match the one dismissed in _longClickResponder.
			_activity.showDialog(7);
			return true;
		}
		return false;
	}
	
	AdapterView.OnItemClickListener _longClickResponder = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView parent, View v, int position, long id) {
			try {
				_activity.dismissDialog(7);
			}
			catch(Exception e){} // Intentionally left empty - if the dialog box is already gone.
			LongClickActionListResponse(_longClickedIndex, position);
		}
	};
	
	/**
	 * Maps the dialog position to an action for the current mode. In catalog mode position 2
	 * removes from favorites, while position 3 (Cancel) matches no case. In favorites mode
	 * position 1 removes and position 2 cancels. A row that no longer gives an entry does nothing.
	 */
	private void LongClickActionListResponse(int idx, int action) {
		Object selectedElement = _listAdapter.getItem(idx); 
		StationEntry se = null;
		
		if(selectedElement != null) {
			StationEntryListElement cle = (StationEntryListElement)selectedElement;
			se = cle.getStationEntry();
		}
		
		if(se == null) {
			return;
		}
		if(_mode == STATION_LIST_FROM_CATALOG) {
			switch(action) {
				case 0:
					selectAction(se);
					break;
				case 1:
					favoriteAction(se, true);
					break;
				case 2:
					favoriteAction(se, false);
					break;
			}
		}
		else if(_mode == STATION_LIST_FAVORITES) {
			switch(action) {
				case 0:
					selectAction(se);
					break;
				case 1:
					favoriteAction(se, false);
					break;
			}
		}
	}
	
	private View.OnClickListener _viewOnMapListener = new View.OnClickListener() {
		public void onClick(View v) {
			viewOnMap();
		}
	};
	
	private void viewOnMap() {
		// The stations are handed over through the shared StationsToShowOnMap holder, not as
		// intent extras; with no stations, an info dialog with mode-specific text is shown
		// instead.
		if(_stationV != null && _stationV.size() > 0) {
			StationsToShowOnMap.getInstance().setStationV(_stationV);
			
			Intent mvIntent = new Intent(_activity, milator.mbglintf.HelloActivity.class);
			mvIntent.putExtra("mode", "mm");
			_activity.startActivity(mvIntent);
		}
		else {
			String title = "Empty Station List";
			String message = "There are no stations available on this screen to show on map.";
			if(_mode == STATION_LIST_FAVORITES) {
				title = "Empty Favorite List";
				message = "You have not added any favorite stations.";
			}
			_activity.prepareInfoDialog(title,
									message, null);
			_activity.showDialog(1);
		}
	}

}
