/*
 * Base screen for one weather station. onCreate reads the station id, type, name, longitude and
 * latitude from the intent extras, validates them, builds a StationEntry and sets the title; any
 * failure shows a toast and finishes the activity. Subclasses may call addFavorite, which runs a
 * WeatherDbOperUtil. Its listOfResults callback releases that helper, and onPause cancels it and
 * releases it.
 */
package milator.view;

import android.content.res.Configuration;
import android.os.Bundle;
import android.widget.Toast;

import java.util.Vector;

import milator.marineweather.StationEntry;

public abstract class StationActivity extends ActivityWithBuiltInDialogs implements WeatherDbOperUtil.WeatherDbOperUtilListener {
	
	/**
	 * Stays null when onCreate failed validation; addFavorite checks for this.
	 */
	protected StationEntry _stationEntry;
	private WeatherDbOperUtil _wdou = null;

	public final static String STATION_ID_KEY="stationid";
	
	public final static String TYPE_KEY="type";
	
	public final static String STATION_NAME_KEY="stationname";
	
	public final static String LONGITUDE_KEY="longitude";
	
	public final static String LATITUDE_KEY="latitude";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		try {
			
			Bundle extras = getIntent().getExtras();
			String stationId = extras.getString(STATION_ID_KEY);
			if (stationId == null || stationId.equals("")) {
				throw new IllegalStateException("Invalid stationid key");
			}
			String typeStr = extras.getString(TYPE_KEY);
			if (typeStr == null || typeStr.equals("")) {
				throw new IllegalStateException("Invalid type key");
			}
			// A non-numeric type throws NumberFormatException, which the outer catch turns into
			// the error path.
			int type = Integer.parseInt(typeStr);
			// Only the three station categories 0, 1 and 2 are accepted.
			if (type != 0 && 
					type != 1 &&
					type != 2) {
				throw new IllegalStateException("Invalid station type");
			}
			
			String stationName = extras.getString(STATION_NAME_KEY);
			if (stationName == null) {
				throw new IllegalStateException("Invalid stationname ");
			}
			String longitudeStr = extras.getString(LONGITUDE_KEY);
			if (longitudeStr == null) {
				throw new IllegalStateException("Invalid longitude ");
			}

			String latitudeStr = extras.getString(LATITUDE_KEY);
			if (latitudeStr == null) {
				throw new IllegalStateException("Invalid latitude ");
			}
			
			// Coordinates that fail to parse stay NaN instead of aborting. For example, a
			// longitude of "abc" reaches makeStationEntry as NaN.
			float longitude = Float.NaN; 
			float latitude = Float.NaN; 
			try {
			   longitude = Float.parseFloat(longitudeStr);
			}
			catch (Exception e1) {
			}
			try {
			   latitude = Float.parseFloat(latitudeStr);		
			}
			catch (Exception e2) {
			}
			
			_stationEntry = StationEntry.makeStationEntry(stationId,
					stationName,
					longitude,
					latitude,
					type);
			
			
			if (stationName != null) {
				this.setTitle(stationName);				
			}
			
		}
		catch (Exception e) {
			// Any failure lands here, including a missing extras bundle, because getExtras then
			// returns null.
			issueErrorAndFinish();
			return;
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	}	
	
	
	private void issueErrorAndFinish() {
		Toast.makeText(this, "Illegal country code or key or catalogtype use for starting the activity : StationActivity.", Toast.LENGTH_LONG).show();
		this.finish();
	}
	
	
	protected void addFavorite() {
		if (_stationEntry != null) {
			// A new helper is created for each call, replacing any earlier reference.
			_wdou = new WeatherDbOperUtil(this, this);
			_wdou.addFavoriteStation(_stationEntry);
		}
	}

	@Override
	public void listOfResults(Vector entries, int operation) {
		// The entries and operation code are ignored; the callback only marks the operation as
		// finished.
		_wdou = null;		
	}
	    	
		    
	@Override
    protected void onPause() {
    	if (_wdou != null) {
    		// Cancels an unfinished favorite operation before the activity pauses.
    		_wdou.OnActivityPause();
    		_wdou = null;
    	}
		super.onPause();
	}
	

}
