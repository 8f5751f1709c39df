/*
 * Builds a "Select Overlay" action list from the forecast types MapConsts reports, plus a lake
 * temperature entry, "Weather Settings" and "Cancel", and shows it as dialog 7. weatherAction
 * records where each entry landed in the *_INDEX_IN_LIST fields. _weatherOverlayListResponder maps
 * the tapped position back through those same fields to a navigator toggle or to opening
 * WeatherSettings. Those fields are the shared state, so weatherAction must build the list before
 * a click is answered. As the settings listener, it restarts the map after a save that needs it,
 * but only when a forecast overlay is on.
 */
package milator.grib_supp;

import android.view.View;
import android.widget.AdapterView;

import java.util.Vector;

import milator.mbglintf.TrackListScreenNavigator;
import milator.util.MapConsts;
import milator.view.ActivityWithBuiltInDialogs;

public class WeatherActionMenuHelper
	implements WeatherSettings.WeatherSettingsListener{
	
	
	private TrackListScreenNavigator _trackNavigator;
	
	/**
	 * Fixed at true, so weatherAction always adds the lake temperature row.
	 */
	private static boolean LAKE_TEMPS_SUPPORT = true; 

	/**
	 * These defaults hold until weatherAction overwrites them, and a type that getAllForecastTypes
	 * does not return keeps its default position.
	 */
	private int WIND_INDEX_IN_LIST = 0;
	private int WAVE_INDEX_IN_LIST = 1;
	private int PREC_INDEX_IN_LIST = 2;
	private int PRES_INDEX_IN_LIST = 3;
	private int ATMP_INDEX_IN_LIST = 4;
	private int GUST_INDEX_IN_LIST = 5;

	/**
	 * -9999 never equals a list position, so these rows cannot match a click until weatherAction
	 * assigns them.
	 */
	private int ECMWF_WIND_INDEX_IN_LIST = -9999;
	private int ECMWF_WAVE_INDEX_IN_LIST = -9999;
	private int ECMWF_PRES_INDEX_IN_LIST = -9999;
	private int ECMWF_ATMP_INDEX_IN_LIST = -9999;

	private int LAKETEMP_INDEX_IN_LIST = -9999; 

	/**
	 * Reassigned on each build to the first position after the forecast and lake rows, e.g. with
	 * types 0..5 the lake row is 6, settings 7 and Cancel 8.
	 */
	private int WEATHER_SETTINGS_INDEX_IN_LIST = 6;
	
	public WeatherActionMenuHelper(TrackListScreenNavigator navigator)
	{
		this._trackNavigator = navigator;
	}

	void weatherAction()
	{
		int[] allForecastTypes = MapConsts.WeatherForecastConsts.getAllForecastTypes();
		int numOverlays = allForecastTypes.length;
		
		Vector coll = new Vector();
		for(int k = 0; k < numOverlays; k++)
		{
			int forecastType = allForecastTypes[k];
			String text = MapConsts.WeatherForecastConsts.getForecastTypeToName(forecastType);
			
			// Show the options to disable or enable
			boolean isOn = _trackNavigator.isForecastOverlayOn(forecastType);
			// The same row both enables and disables: its label gets a "Disable " prefix while the
			// overlay is on.
			if(isOn)
				text = "Disable " + text;
			
			coll.addElement(text);

			// Remember at which list position each forecast type was placed
			switch(forecastType)
			{
			// Case labels are forecast type values; a type outside 0..9 still gets a row but no
			// index field, so tapping it does nothing.
			case 0:
				WIND_INDEX_IN_LIST = k;
				break;
			case 1:
				WAVE_INDEX_IN_LIST = k;
				break;
			case 2:
				PREC_INDEX_IN_LIST = k;
				break;
			case 3:
				PRES_INDEX_IN_LIST = k;
				break;
			case 4:
				ATMP_INDEX_IN_LIST = k;
				break;
			case 5:
				GUST_INDEX_IN_LIST = k;
				break;
				
			case 6:
				ECMWF_WIND_INDEX_IN_LIST = k;
				break;
			case 7:
				ECMWF_WAVE_INDEX_IN_LIST = k;
				break;
			case 8:
				ECMWF_PRES_INDEX_IN_LIST = k;
				break;
			case 9:
				ECMWF_ATMP_INDEX_IN_LIST = k;
				break;
			}
		}
		
		if(LAKE_TEMPS_SUPPORT)
		{
			// Read before the add, so it equals the new row's position.
			LAKETEMP_INDEX_IN_LIST = coll.size();
			boolean onVal = _trackNavigator.isLakeTempOverlayOn();
			coll.addElement(((onVal)?("Disable ") : ("")) + "Lake Temperature");
		}
		
		WEATHER_SETTINGS_INDEX_IN_LIST = coll.size();
		coll.addElement("Weather Settings");
		// Cancel has no index field, so tapping it only removes the dialog.
		coll.addElement("Cancel");
		
		int collSize = coll.size();
		String[] coll2 = new String[collSize];
		
		for(int l = 0; l < collSize; l++)
			coll2[l] = (String)coll.elementAt(l);
		

		ActivityWithBuiltInDialogs activity = getActivity();
		activity.prepareActionsListDialog(coll2, "Select Overlay", this._weatherOverlayListResponder);
		activity.showDialog(7);
	}
	
	
	
	AdapterView.OnItemClickListener _weatherOverlayListResponder
	= new AdapterView.OnItemClickListener()
	{
		@Override
		public void onItemClick (AdapterView parent, View view, int position, long id)
		{
			int idx = position;
			ActivityWithBuiltInDialogs activity = getActivity();
			
			try
			{
				// Removal comes before the action, and any exception from it is swallowed so the
				// chosen action still runs.
				activity.removeManagedDialog(7);
			}
			catch(Exception ex)
			{
			}

			{
				// Positions are tested in a fixed order and the first matching field wins.
				if(idx == WIND_INDEX_IN_LIST)
				{
					_trackNavigator.stopAndStartOrTogglePrediction(0);
				}
				else if(idx == WAVE_INDEX_IN_LIST)
				{
					_trackNavigator.stopAndStartOrTogglePrediction(1);
				}
				else if(idx == PREC_INDEX_IN_LIST)
				{
					_trackNavigator.stopAndStartOrTogglePrediction(2);
				}
				else if(idx == PRES_INDEX_IN_LIST)
				{
					_trackNavigator.stopAndStartOrTogglePrediction(3);
				}
				else if(idx == ATMP_INDEX_IN_LIST)
				{
					_trackNavigator.stopAndStartOrTogglePrediction(4);
				}
				else if(idx == GUST_INDEX_IN_LIST)
				{
					_trackNavigator.stopAndStartOrTogglePrediction(5);
				}
				else if(idx == ECMWF_WIND_INDEX_IN_LIST)
				{
					_trackNavigator.stopAndStartOrTogglePrediction(6);
				}
				else if(idx == ECMWF_WAVE_INDEX_IN_LIST)
				{
					_trackNavigator.stopAndStartOrTogglePrediction(7);
				}
				else if(idx == ECMWF_PRES_INDEX_IN_LIST)
				{
					_trackNavigator.stopAndStartOrTogglePrediction(8);
				}
				else if(idx == ECMWF_ATMP_INDEX_IN_LIST)
				{
					_trackNavigator.stopAndStartOrTogglePrediction(9);
				}
				else if(idx == LAKETEMP_INDEX_IN_LIST)
				{
					_trackNavigator.toggleLakeTempsOverlay();
				}
				
				else if(idx == WEATHER_SETTINGS_INDEX_IN_LIST)
				{
					// Passing this helper as listener routes the result of a save to savedChanges
					// below.
					new WeatherSettings(activity, WeatherActionMenuHelper.this)
					.execute();
				}
			}
		}
	};
	
	private ActivityWithBuiltInDialogs getActivity()
	{
		// The navigator's context must be an ActivityWithBuiltInDialogs, or this cast throws
		// ClassCastException.
		return (ActivityWithBuiltInDialogs)_trackNavigator.getContext();
	}

	public void show()
	{
		this.weatherAction();
	}

	@Override
	public void savedChanges(boolean mapRequiresRestart) {
		// A restart is skipped when no forecast overlay is on.
		if(mapRequiresRestart)
		{
			if(this._trackNavigator.isAnyForecastOverlayOn())
			{
				this._trackNavigator.restartMap();
			}
		}
	}


	

}
