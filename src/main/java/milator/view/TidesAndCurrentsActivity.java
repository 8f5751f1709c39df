/*
 * Shows a menu of tide and current options for one country, whose numeric code arrives as the
 * string extra "country"; an unparsable or rejected code shows a toast and closes the screen.
 * Choosing tide predictions, tidal currents or active currents looks up a root catalog key in
 * WeatherDb for that country and kind, then lets WeatherCatalogLoaderUtil start the matching
 * screen. Favorites opens StationListActivity. The tide and favorites handlers are public static,
 * so other activities can start the same flows.
 */
package milator.view;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import milator.marineweather.WeatherDb;
import milator.storage.RestUrls;

public class TidesAndCurrentsActivity extends ActivityWithBuiltInDialogs {
	private VectorBasedListAdapter _listAdapter;
	private int _countryCode;
	/**
	 * These list item type codes only drive click dispatch. They are not the kind numbers passed
	 * to WeatherDb, where tide predictions are 0, tidal currents 1 and active currents 2.
	 */
	private static final short TIDE_PREDICTION = 0;
	private static final short ACTIVE_CURRENT_STATION = 1;
	private static final short FAVORITE_STATIONS = 2;
	private static final short TIDAL_CURRENT_STATION = 3;
	
	private static final String TIDE_PREDICTION_STR =  "High/Low Tide Predictions";
	private static final String ACTIVE_CURRENT_STATION_STR = "Active Current Stations";
	private static final String FAVORITE_STATIONS_STR = "Favorite Stations";
	private static final String TIDAL_CURRENT_STATION_STR = "Tidal Current Predictions";
	
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		
		// Every failure lands in the catch: missing extras, a non-numeric string, or a code
		// rejected by RestUrls. In each case onCreate returns without building a view.
		try {
			Bundle extras = getIntent().getExtras();
			String countryCodeStr = extras.getString("country");
			_countryCode = Integer.parseInt(countryCodeStr);
			if (!RestUrls.isValidCountryCode(_countryCode)) {
				throw new IllegalStateException("Invalid country code");
			}
		} catch (Exception e) {
			issueErrorAndFinish();
			return;
		}
		
		setupView(_countryCode);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	private void issueErrorAndFinish()
	{
		final String errorMessage = "Illegal country code use for starting the activity : TidesAndCurrentsActivity.";
		Toast.makeText(
	               this, 
	               errorMessage,
	               Toast.LENGTH_LONG)
	               .show();
		finish();
	}
	
	private void setScreenTitle()
	{
		// The country name is left out when the code is -1.
		final String title = "Tides & Currents for " + 
		   (_countryCode != -1 ? RestUrls.getInstance().getCountryName(_countryCode) : "") + "!!";
		setTitle(title);
	}
	
	private void setupView(int country) {
		setScreenTitle();
		_listAdapter = new VectorBasedListAdapter(this);
		VectorBasedListAdapter.TypeNameListElement element = new VectorBasedListAdapter.TypeNameListElement(TIDE_PREDICTION, TIDE_PREDICTION_STR);
		_listAdapter.addElement(element);
		element = new VectorBasedListAdapter.TypeNameListElement(TIDAL_CURRENT_STATION, TIDAL_CURRENT_STATION_STR);
		_listAdapter.addElement(element);
		// Active current stations are listed only for country code 0. The other items appear for
		// every accepted country, in the order they are added here.
		if (country == 0) {
			element = new VectorBasedListAdapter.TypeNameListElement(ACTIVE_CURRENT_STATION, ACTIVE_CURRENT_STATION_STR);
			_listAdapter.addElement(element);
		}
		
		element = new VectorBasedListAdapter.TypeNameListElement(FAVORITE_STATIONS, FAVORITE_STATIONS_STR);
		_listAdapter.addElement(element);
		
		ListView list = new ListView(this);
		list.setAdapter(_listAdapter);

		AdapterView.OnItemClickListener listener
			= new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView parent, View v, int position, long id) {  
						TidesAndCurrentsActivity.this.ListItemClickBody((ListView)parent, v, position, id);  
					}
     	};
     	list.setOnItemClickListener(listener);
		setContentView(list);
	}
	

	private void ListItemClickBody(ListView parent, View v, int position, long id) {
		// The element is fetched from the list's adapter by position and cast back to the element
		// type; its stored type selects the action.
		Object selectedItem = parent.getAdapter().getItem(position);
		if (selectedItem != null) {
			VectorBasedListAdapter.TypeNameListElement elem = (VectorBasedListAdapter.TypeNameListElement) selectedItem;
			selectAction(elem.getType());
		}
	}
	
	private void selectAction(int actionType) {
		switch (actionType) {
			case ACTIVE_CURRENT_STATION: activeCurrentStationAction(); break;
			case FAVORITE_STATIONS: favoriteStationsAction(this); break;
			case TIDE_PREDICTION: tidePredictionAction(this, _countryCode); break;
			case TIDAL_CURRENT_STATION: tidalCurrentStationAction(); break;
			// Unknown types are ignored.
			default:
		}
	}
	
	
	public static void tidePredictionAction(Activity parent, int countryCode) {
		final String rootCatalogKey = WeatherDb.getInstance().getRootCatalogKey(countryCode, 0);
		WeatherCatalogLoaderUtil.startCorrectActivity(parent, countryCode, 0, rootCatalogKey);
	}
	
	private void tidalCurrentStationAction() {
		final String rootCatalogKey = WeatherDb.getInstance().getRootCatalogKey(_countryCode, 1);
		WeatherCatalogLoaderUtil.startCorrectActivity(this, _countryCode, 1, rootCatalogKey);
	}
	
	private void activeCurrentStationAction() {
		final String rootCatalogKey = WeatherDb.getInstance().getRootCatalogKey(_countryCode, 2);
		WeatherCatalogLoaderUtil.startCorrectActivity(this, _countryCode, 2, rootCatalogKey);
	}
	
	/**
	 * Opens the station list in favorites mode, passing "favorites" as the "mode" extra.
	 */
	public static void favoriteStationsAction(Activity parent) {
		Intent intent = new Intent(parent, StationListActivity.class);
		String mode = "favorites";
		intent.putExtra("mode", mode);
		parent.startActivity(intent);
	}

	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// adds the home button to the menu
		addHomeButtonToMenu(menu);
		return true;
	}	

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// Item id 9999 goes to the home screen, and the action bar home button takes the
			// default back action. All other items return false.
			case 9999:
				return goToHomeScreen(this);
			case android.R.id.home:
				return actionBarButtonClick();
			}
		return false;
	}
	
	@Override
	protected boolean actionBarButtonClick() {		
		return defaultBackButtonAction();
	}
	
}
